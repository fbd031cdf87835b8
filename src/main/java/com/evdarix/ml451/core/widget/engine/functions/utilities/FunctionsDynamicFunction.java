/*
 * Loads a JSON file of custom function definitions and registers each one in the environment's
 * function table, so later expressions in the same environment can call it by name. The file is
 * found through WidgetLayoutDataSource from the environment's directory and data-source extension.
 * Each key is a signature such as "sum(a,b)", and each value is parsed into a RunnableInstruction.
 * The call always returns null.
 */
package com.evdarix.ml451.core.widget.engine.functions.utilities;

import com.evdarix.ml451.core.widget.base.WidgetLayoutDataSource;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunction;
import com.evdarix.ml451.core.widget.engine.functions.custom.CustomDynamicFunction;
import com.evdarix.ml451.core.widget.engine.instructions.RunnableInstruction;
import com.evdarix.ml451.core.widget.engine.parser.InstructionParser;
import org.apache.commons.lang.StringUtils;
import net.arnx.jsonic.JSON;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class FunctionsDynamicFunction extends DynamicFunction {

	@Override
	public Object getValue(List<Object> arguments, InstructionsEngineEnvironment env, Map<String, Object> variables) {
		String path = (String)arguments.get(0);
		String data = WidgetLayoutDataSource.getData(env.directoryPath, path, env.dataSource.getExtension(), null);
		InstructionParser parser = new InstructionParser();
		
		if (data != null) {
			
			Map<String, Object> functions = null;
			
			try {
				// A decoding failure is printed and leaves functions null, so the call returns
				// without registering anything.
				functions = (Map<String, Object>) JSON.decode(data);
			}
			catch (Throwable e) {
				e.printStackTrace();
			}

			if (functions == null) {
				return null;
			}

			for (String signature : functions.keySet()) {
				// Splitting "sum(a,b)" on "(" gives "sum" and "a,b)", which then yields the
				// argument names ["a", "b"]; "f()" yields no names.
				String[] comps = StringUtils.split(signature, "(");
				
				String name = comps[0];
				// Remove last parenthesis and split the argument list
				String[] argumentNames = StringUtils.split(comps[1].substring(0, comps[1].length() - 1), ",");
				RunnableInstruction instruction = null;
				
				// If parsing throws, the function is still registered, with a null instruction.
				try {
					instruction = parser.getRunnableInstruction(functions.get(signature));
				}
				catch (Throwable e) {
					e.printStackTrace();
				}
				
				
				CustomDynamicFunction function = new CustomDynamicFunction();
								
				function.setArgumentNames(Arrays.asList(argumentNames));
				function.setInstruction(instruction);
				
				env.functions.addFunction(function, name);
				
			}
			
			return null;
		}
		
		
		return null;
	}

}
