/*
 * Writes its arguments to the Android log with tag "451" and passes a value through, so it can
 * wrap an expression.
 */
package com.evdarix.ml451.core.widget.engine.functions.utilities;

import android.util.Log;

import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunction;

import java.util.List;
import java.util.Map;

public class LogDynamicFunction extends DynamicFunction {

	@Override
	public Object getValue(List<Object> arguments, InstructionsEngineEnvironment env, Map<String, Object> variables) {
		Object result = null;
		int len = arguments.size();

		// One argument is returned itself; with two or three, all are logged with no separators
		// and the second is returned; any other count logs nothing and returns null.
		if (len == 1) {
		    Log.i("451", "[451] " + arguments.get(0));
			result = arguments.get(0);
		}
		else if (len == 2) {
		    Log.i("451", "[451] " + arguments.get(0) + arguments.get(1));
			result = arguments.get(1);

		}
		else if (len == 3) {
		    Log.i("451", "[451] " + arguments.get(0) + arguments.get(1) + arguments.get(2));
			result = arguments.get(1);

		}

		
		return result;
	}

}
