/*
 * Builds a new list from the List in the first argument with the second argument added. Two
 * arguments append the value, a third List argument places values before elements at given
 * indexes, and a third numeric argument repeats the value after every interval-th element; other
 * counts give null.
 */
package com.evdarix.ml451.core.widget.engine.functions.collections;

import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunction;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class InsertDynamicFunction extends DynamicFunction {
	@Override
	public Object getValue(List<Object> arguments, InstructionsEngineEnvironment env, Map<String, Object> variables) {
		Object result = null;
		int len = arguments.size();
		if (len > 2) {
			if (arguments.get(2) instanceof List) {
				// Each value is inserted before the element at the matching index
				List<Object> indexes = (List<Object>)arguments.get(2), values = (List<Object>)arguments.get(1);
				int sublen = indexes.size(), nextIndexToInsertAfter, nextItemToInsert = 0;
				if (sublen == 0 || values.size() == 0) {
					result = arguments.get(0);
				} else {
					// Indexes may be numbers or numeric text; they are parsed as floats and
					// rounded, so 2.6 becomes 3.
					nextIndexToInsertAfter = Math.round(Float.valueOf("" + indexes.get(0)));
					result = new ArrayList(((List)arguments.get(0)).size() + indexes.size());
					int i = 0;
					for (Object item : ((List)arguments.get(0))) {
						// Indexes are matched in order against the running position, so they must
						// ascend; one at or past the list size is never reached, e.g. [a,b] with
						// values [x,y] and indexes [1,5] gives [a,x,b].
						if (nextIndexToInsertAfter == i && nextItemToInsert < values.size()) {
							((List)result).add(values.get(nextItemToInsert));
							if (++nextItemToInsert < sublen) nextIndexToInsertAfter = Math.round(Float.valueOf("" + indexes.get(nextItemToInsert)));
						} ((List)result).add(item); i++;
					}
				}
			} else {
				// The value is inserted after every "interval" elements
				int interval = ((Number)arguments.get(2)).intValue();
				result = new ArrayList();
				int i = 0;
				for (Object item : (List)arguments.get(0)) {
					((List)result).add(item);
					// With interval 2, the list [a,b,c,d] and value v, the result is
					// [a,b,v,c,d,v].
					if ((i + 1) % interval == 0) ((List)result).add(arguments.get(1));
					i++;
				}
			}
		} else if (len > 1) {
			result = new ArrayList((List<Object>)arguments.get(0));
			((List)result).add(arguments.get(1));
		}
		return result;
	}
}
