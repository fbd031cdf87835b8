/*
 * Joins the elements of the List in the first argument into one string; a non-list first argument
 * gives an empty string, and any count other than two arguments gives null.
 */
package com.evdarix.ml451.core.widget.engine.functions.collections;

import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunction;

import java.util.List;
import java.util.Map;

public class JoinDynamicFunction extends DynamicFunction {
	@Override
	public Object getValue(List<Object> arguments, InstructionsEngineEnvironment env, Map<String, Object> variables) {
		Object result;
		int len = arguments.size();
		List<Object> array;
		StringBuilder buf = new StringBuilder();
		if (len == 2) {
			if (arguments.get(0) instanceof List) {
				array = (List<Object>)arguments.get(0);
				for (int i = 0; i < array.size(); i++) {
					// The separator's text goes before every element but the first, so [a,b,c]
					// with "-" gives a-b-c.
					if (i > 0) buf.append("" + arguments.get(1));
					buf.append(array.get(i));
				} result = buf.toString();
			} else result = "";
		} else result = null;
		return result;
	}
}
