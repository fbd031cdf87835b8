/*
 * Reports the size of the first argument as an Integer: character count for a String, element
 * count for a List, entry count for a Map, and 0 for no argument, null or any other type.
 */
package com.evdarix.ml451.core.widget.engine.functions.collections;

import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunction;

import java.util.List;
import java.util.Map;

public class LengthDynamicFunction extends DynamicFunction {
	@Override
	public Object getValue(List<Object> arguments, InstructionsEngineEnvironment env, Map<String, Object> variables) {
		Integer result = 0;
		Object subject;
		if (arguments.size() != 0
		&& (subject = arguments.get(0)) != null) {
			if (subject instanceof String) result = ((String)subject).length();
			else if (subject instanceof List) result = ((List)subject).size();
			else if (subject instanceof Map) result = ((Map)subject).size();
		} return result;
	}
}
