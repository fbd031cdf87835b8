/*
 * Checks that the first argument, a List or a String, contains every later argument, and returns
 * BigDecimal 0 at the first miss. A full List match yields true, a full String match BigDecimal 1,
 * too few arguments BigDecimal 0, and other inputs false.
 */
package com.evdarix.ml451.core.widget.engine.functions.collections;

import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunction;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

public class HasDynamicFunction extends DynamicFunction {
	@Override
	public Object getValue(List<Object> arguments, InstructionsEngineEnvironment env, Map<String, Object> variables) {
		Object result;
		int len = arguments.size();
		if (len < 2) result = new BigDecimal(0);
		else {
			Object input = arguments.get(0);
			if (input instanceof List) {
				for (int i = 1; i < len; i++) {
					if (!((List)input).contains(arguments.get(i))) return new BigDecimal(0);
				} result = true;
			} else if (input instanceof String) {
				for (int i = 1; i < len; i++) {
					// Concatenation with "" makes the search text, so a null argument is looked up
					// as "null".
					if (!((String)input).contains("" + arguments.get(i))) return new BigDecimal(0);
				} result = new BigDecimal(1);
			} else result = false;
		} return result;
	}
}
