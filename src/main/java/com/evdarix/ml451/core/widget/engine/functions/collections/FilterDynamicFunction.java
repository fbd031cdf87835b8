/*
 * Removes from the List in the first argument every element equal, by ExtendedObject.areEqual, to
 * the second argument, building a new list and leaving the input unchanged.
 */
package com.evdarix.ml451.core.widget.engine.functions.collections;

import com.evdarix.ml451.core.additions.object.ExtendedObject;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunction;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FilterDynamicFunction extends DynamicFunction {
	@Override
	public Object getValue(List<Object> arguments, InstructionsEngineEnvironment env, Map<String, Object> variables) {
		Object result;
		int len = arguments.size();
		// With fewer than two arguments nothing is filtered: the first argument comes back as is,
		// or null when there are none.
		if (len > 1) {
			Object filter = arguments.get(1);
			result = new ArrayList();
			for (Object item : (List)arguments.get(0)) {
				if (!ExtendedObject.areEqual(item, filter)) ((List)result).add(item);
			}
		} else result = len > 0 ? arguments.get(0) : null;
		return result;
	}
}
