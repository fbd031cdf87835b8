/*
 * Finds where the first argument occurs in the second: for a List, the last matching index as a
 * BigDecimal (-1 when absent), and for a Map, the first key met in iteration order whose value
 * equals it; otherwise MINUS_ONE.
 */
package com.evdarix.ml451.core.widget.engine.functions.collections;

import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunction;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

public class IndexDynamicFunction extends DynamicFunction {
	private static final BigDecimal MINUS_ONE = new BigDecimal(-1);
	@Override
	public Object getValue(List<Object> arguments, InstructionsEngineEnvironment env, Map<String, Object> variables) {
		Object result, needle = arguments.get(0);
		// A null needle returns -1 without reading the second argument.
		if (needle == null) result = MINUS_ONE;
		else {
			Object haystack = arguments.get(1);
			if (haystack instanceof List) {
				result = new BigDecimal(((List)haystack).lastIndexOf(needle));
			} else if (haystack instanceof Map) {
				for (Object key : ((Map)haystack).keySet()) {
					if (needle.equals(((Map)haystack).get(key))) {
						return key;
					}
				} result = MINUS_ONE;
			} else result = MINUS_ONE;
		} return result;
	}
}
