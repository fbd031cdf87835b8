/*
 * Produces the inclusive run of integers between the first two arguments as BigDecimals, counting
 * up or down to follow their order; fewer than two arguments gives an empty list.
 */
package com.evdarix.ml451.core.widget.engine.functions.collections;

import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunction;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RangeDynamicFunction extends DynamicFunction {
	@Override
	public Object getValue(List<Object> arguments, InstructionsEngineEnvironment env, Map<String, Object> variables) {
		List array;
		if (arguments.size() < 2) array = new ArrayList<Object>();
		else {
			int val1 = 0, val2 = 0, i;
			Object val = arguments.get(0);
			// Numbers are truncated by intValue and numeric text is parsed as a float first, while
			// null or any other type counts as 0, so ("2.9", 5) gives 2, 3, 4, 5.
			if (val != null) {
				if (val instanceof Number) val1 = ((Number)val).intValue();
				else if (val instanceof String) val1 = Float.valueOf((String)val).intValue();
			} val = arguments.get(1);
			if (val != null) {
				if (val instanceof Number) val2 = ((Number)val).intValue();
				else if (val instanceof String) val2 = Float.valueOf((String)val).intValue();
			} array = new ArrayList<Object>();
			if (val1 <= val2) for (i = val1; i <= val2; i++) array.add(new BigDecimal(i));
			else if (val1 > val2) for (i = val1; i >= val2; i--) array.add(new BigDecimal(i));
		} return array;
	}
}
