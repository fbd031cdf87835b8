/*
 * Combines all arguments into one new collection. If any argument is a Map, the result is a
 * HashMap of every map's entries, later keys overwriting earlier ones, plus each list element
 * mapped to its index; otherwise it is an ArrayList of all list elements in argument order. Other
 * arguments are skipped, and no arguments gives null.
 */
package com.evdarix.ml451.core.widget.engine.functions.collections;

import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MergeDynamicFunction extends DynamicFunction {
	@Override
	public Object getValue(List<Object> arguments, InstructionsEngineEnvironment env, Map<String, Object> variables) {
		Object result;
		int len = arguments.size(), count;
		if (len == 0) result = null;
		else {
			Boolean isMap = false;
			for (Object item : arguments) {
				if (item instanceof Map) {
					isMap = true;
					break;
				}
			} if (isMap) {
				result = new HashMap();
				for (Object item : arguments) {
					if (item instanceof Map) {
						for (Object key : ((Map)item).keySet()) {
							((Map)result).put(key, ((Map)item).get(key));
						}
					} else if (item instanceof List) {
						count = ((List)item).size();
						for (int i = 0; i < count; i++) {
							((Map)result).put(((List)item).get(i), i);
						}
					}
				}
			} else {
				result = new ArrayList();
				for (Object item : arguments) {
					if (item instanceof List) {
						count = ((List)item).size();
						for (int i = 0; i < count; i++) {
							((List)result).add(((List)item).get(i));
						}
					}
				}
			}
		} return result;
	}
}
