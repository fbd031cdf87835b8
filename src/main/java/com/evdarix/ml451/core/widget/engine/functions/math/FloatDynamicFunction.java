/*
 * Converts its first argument to a BigDecimal, returning ZERO when there are no arguments or the
 * value is null or of another type.
 */
package com.evdarix.ml451.core.widget.engine.functions.math;

import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunction;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

public class FloatDynamicFunction extends DynamicFunction {

    @Override
    public Object getValue(List<Object> arguments, InstructionsEngineEnvironment env, Map<String, Object> variables) {
        if (arguments.size() > 0) {
            Object val = arguments.get(0);
            if (null == val) {
                return BigDecimal.ZERO;
            } else if (val instanceof Number) {
                // Numbers pass through float, so 0.1 becomes the exact binary value
                // 0.100000001490116119384765625.
                return new BigDecimal(((Number) val).floatValue());
            } else if (val instanceof String) {
                // Strings skip float entirely, so "0.1" stays exactly 0.1; a non-numeric string
                // throws NumberFormatException.
                return new BigDecimal((String) val);
            } else {
                return BigDecimal.ZERO;
            }
        }
        return BigDecimal.ZERO;
    }
}
