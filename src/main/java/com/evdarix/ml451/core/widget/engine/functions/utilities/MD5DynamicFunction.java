/*
 * Returns MD5.encode of the first argument's text, or null when there is no argument or it is
 * null.
 */
package com.evdarix.ml451.core.widget.engine.functions.utilities;

import com.evdarix.ml451.core.additions.MD5;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunction;

import java.util.List;
import java.util.Map;

public class MD5DynamicFunction extends DynamicFunction {

	@Override
	public Object getValue(List<Object> arguments, InstructionsEngineEnvironment env, Map<String, Object> variables) {
		
		Object result = null;
		int len = arguments.size();

		if (len != 0) {
			Object input = arguments.get(0);
			
			if (input != null) {
				
				// Values that are neither strings nor byte arrays use their string form, so 42
				// hashes "42"; byte arrays are first decoded with the platform default charset.
				if (!(input instanceof String || input instanceof byte[])) {
					input = "" + input;
				}
				else if (input instanceof byte[]) {
					String inputString = new String((byte[])input);
					input = inputString;
				}
				
				result = MD5.encode((String)input);
			}
		}
		
		return result;
	}

}
