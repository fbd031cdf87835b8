/*
 * Reads the JSON file named by the first argument, found through WidgetLayoutDataSource from the
 * environment's directory and data-source extension. It returns the decoded value after passing it
 * through Booleans.withBoolAsDecimal. A missing file gives null, and so does a decoding error,
 * which is printed.
 */
package com.evdarix.ml451.core.widget.engine.functions.utilities;

import com.evdarix.ml451.core.additions.Booleans;
import com.evdarix.ml451.core.widget.base.WidgetLayoutDataSource;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunction;
import net.arnx.jsonic.JSON;

import java.util.List;
import java.util.Map;

public class IncludeDynamicFunction extends DynamicFunction {

	@Override
	public Object getValue(List<Object> arguments, InstructionsEngineEnvironment env, Map<String, Object> variables) {
		Object result = null;
		
		String path = (String)arguments.get(0);
		
		String data = WidgetLayoutDataSource.getData(env.directoryPath, path, env.dataSource.getExtension(), null);
		
		if (data != null) {
			try {
				result = Booleans.withBoolAsDecimal(JSON.decode(data));
			}
			catch (Throwable e) {
				e.printStackTrace();
			}
		}
		
		return result;
	}

}
