/*
 * Sorts the List in the first argument in place and returns that same list, by natural order or,
 * when a second argument names a key, by each map element's value under that key; a non-list gives
 * null.
 */
package com.evdarix.ml451.core.widget.engine.functions.collections;

import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunction;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SortDynamicFunction extends DynamicFunction {
	@Override
	public Object getValue(List<Object> arguments, InstructionsEngineEnvironment env, Map<String, Object> variables) {
		List array;
		if (!(arguments.get(0) instanceof List)) array = null;
		else {
			array = (List)arguments.get(0);
			if (arguments.size() > 1) {
				final String key = (String)arguments.get(1);
				// Every element must be a map whose values under the key compare with one another;
				// otherwise sorting throws.
				Collections.sort(array, new Comparator<HashMap<String, Object>>() {
					public int compare(HashMap<String, Object> o1, HashMap<String, Object> o2) {
						return ((Comparable)o1.get(key)).compareTo(o2.get(key));
					}
				});
			} else Collections.sort(array);
		} return array;
	}
}
