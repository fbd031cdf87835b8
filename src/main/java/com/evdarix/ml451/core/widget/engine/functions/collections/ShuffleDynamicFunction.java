/*
 * Returns a shuffled copy of the List in the first argument, leaving the input's order untouched;
 * a non-list gives a new empty list.
 */
package com.evdarix.ml451.core.widget.engine.functions.collections;

import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ShuffleDynamicFunction extends DynamicFunction {
	@Override
	public Object getValue(List<Object> arguments, InstructionsEngineEnvironment env, Map<String, Object> variables) {
		ArrayList array;
		if (!(arguments.get(0) instanceof List)) array = new ArrayList();
		else {
			array = new ArrayList((List)arguments.get(0));
			// Collections.shuffle draws on its own default randomness, so each call can give a
			// different order.
			Collections.shuffle(array);
		} return array;
	}
}
