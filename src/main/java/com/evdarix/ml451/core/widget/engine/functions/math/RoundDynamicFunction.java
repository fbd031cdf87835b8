/*
 * Rounds its first argument to the nearest whole number and returns it as a BigDecimal, treating
 * no arguments, null or other types as zero.
 */
package com.evdarix.ml451.core.widget.engine.functions.math;

import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunction;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

public class RoundDynamicFunction extends DynamicFunction {

    @Override
    public Object getValue(List<Object> arguments, InstructionsEngineEnvironment env, Map<String, Object> variables) {
        if (arguments.size() < 1) {
            return BigDecimal.ZERO;
        }

        Object val = arguments.get(0);
        float number;

        if (null == val) {
            number = 0;
        } else if (val instanceof Number) {
            number = ((Number) val).floatValue();
        } else if (val instanceof String) {
            number = Float.parseFloat((String) val);
        } else {
            number = 0;
        }

        // Math.round on a float returns an int, and halves round toward positive infinity: 2.5
        // gives 3 and -2.5 gives -2; the int converts to BigDecimal exactly.
        return new BigDecimal(Math.round(number));
    }
}
