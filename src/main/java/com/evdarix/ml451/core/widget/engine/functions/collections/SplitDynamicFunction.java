/*
 * Splits the String in the first argument at the second argument with Strings.split and returns
 * the pieces as a list; a non-string gives an empty list, and any count other than two arguments
 * gives null.
 */
package com.evdarix.ml451.core.widget.engine.functions.collections;

import com.evdarix.ml451.core.additions.Strings;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class SplitDynamicFunction extends DynamicFunction {
	@Override
	public Object getValue(List<Object> arguments, InstructionsEngineEnvironment env, Map<String, Object> variables) {
		List list;
		if (arguments.size() == 2) {
			if (arguments.get(0) instanceof String) {
				String arg = (String) arguments.get(0);
				// Arrays.asList yields a fixed-size list, so later insertions into it fail.
				list = Arrays.asList(Strings.split(arg,(String)arguments.get(1)));
			} else list = new ArrayList();
		} else list = null;
		return list;
	}
}
