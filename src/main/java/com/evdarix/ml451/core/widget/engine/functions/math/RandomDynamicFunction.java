/*
 * Produces a random BigDecimal: in [0, 1) with fewer than two arguments, otherwise between the
 * first two arguments, each truncated to int.
 */
package com.evdarix.ml451.core.widget.engine.functions.math;

import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunction;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

public class RandomDynamicFunction extends DynamicFunction {

    @Override
    public Object getValue(List<Object> arguments, InstructionsEngineEnvironment env, Map<String, Object> variables) {
        if (arguments.size() < 2) {
            return new BigDecimal(Math.random());
        }

        Object val;
        int minimum, maximum;

        val = arguments.get(0);
        if (null == val) {
            minimum = 0;
        } else if (val instanceof Number) {
            minimum = ((Number) val).intValue();
        } else if (val instanceof String) {
            // Strings are parsed as float and then truncated toward zero, so "2.9" gives 2 and
            // "-2.9" gives -2.
            minimum = Float.valueOf((String) val).intValue();
        } else {
            minimum = 0;
        }
        val = arguments.get(1);
        if (null == val) {
            maximum = 0;
        } else if (val instanceof Number) {
            maximum = ((Number) val).intValue();
        } else if (val instanceof String) {
            maximum = Float.valueOf((String) val).intValue();
        } else {
            maximum = 0;
        }

        // With (1, 5) the value lies in [1, 5) and keeps its full double fraction; if maximum is
        // below minimum, as in (5, 1), Math.max yields 5 and Math.min then returns 1 every time.
        return new BigDecimal(Math.min(Math.max(minimum, minimum + (Math.random()*(maximum - minimum))), maximum));
    }
}
