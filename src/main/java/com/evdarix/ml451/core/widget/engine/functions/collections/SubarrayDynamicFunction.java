/*
 * Returns a subList view, sharing storage with the input, taken from a start index and optional
 * length, with negative values counted from the end and bounds clamped to the list. Fewer than two
 * arguments give false and a non-list gives null.
 */
package com.evdarix.ml451.core.widget.engine.functions.collections;

import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunction;

import java.util.List;
import java.util.Map;

public class SubarrayDynamicFunction extends DynamicFunction {
	@Override
	public Object getValue(List<Object> arguments, InstructionsEngineEnvironment env, Map<String, Object> variables) {
		Object result;
		int len = arguments.size();
		if (len < 2) result = false;
		else if (!(arguments.get(0) instanceof List)) result = null;
		else {
			List<Object> array = (List)arguments.get(0);
			int start = 0, arrayLen = array.size(), end = arrayLen;
			if (arguments.get(1) instanceof Number) start = ((Number)arguments.get(1)).intValue();
			// With five elements, start -2 becomes 3, and length 1 gives end 4, so only element 3
			// is returned.
			if (start < 0) start += arrayLen;
			if (len >= 3 && arguments.get(2) instanceof Number) end = start + ((Number)arguments.get(2)).intValue();
			if (end < 0) end += arrayLen;
			if (start < 0) start = 0;
			else if (start > arrayLen) start = arrayLen;
			if (end < 0) end = 0;
			else if (end > arrayLen) end = arrayLen;
			if (end < start) end = start;
			result = array.subList(start, end);
		} return result;
	}
}
