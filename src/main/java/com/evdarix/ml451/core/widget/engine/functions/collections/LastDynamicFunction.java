/*
 * Returns the last element of the List in the first argument, or null when that argument is not a
 * List or the list is empty.
 */
package com.evdarix.ml451.core.widget.engine.functions.collections;

import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunction;

import java.util.List;
import java.util.Map;

public class LastDynamicFunction extends DynamicFunction {
	@Override
	public Object getValue(List<Object> arguments, InstructionsEngineEnvironment env, Map<String, Object> variables) {
		Object result = null;
		List<Object> array;
		// At least one argument is required, since the first is read without a size check.
		if (arguments.get(0) instanceof List) {
			array = (List<Object>)arguments.get(0);
			if (array.size() > 0) result = array.get(array.size() - 1);
		} return result;
	}
}
