/*
 * Turns the first script argument into a list; later arguments are ignored, and no argument or a
 * null first argument gives a fresh empty list.
 */
package com.evdarix.ml451.core.widget.engine.functions.collections;

import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunction;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ArrayDynamicFunction extends DynamicFunction {
	@Override
	public Object getValue(List<Object> arguments, InstructionsEngineEnvironment env, Map<String, Object> variables) {
		int len = arguments.size();
		ArrayList array = new ArrayList();
		Object result = array;
		if (len != 0) {
			Object item = arguments.get(0);
			// An existing ArrayList is returned itself, not copied, so later changes reach the
			// caller's list.
			if (item instanceof ArrayList) {
				item = (ArrayList)item;
				result = item;
			} else if (item != null) array.add(item);
		}
		return result;
	}
}
