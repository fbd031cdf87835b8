/*
 * Rounds its first argument down to a whole number and returns it as a BigDecimal, returning ZERO
 * for no arguments, null or other types.
 */
package com.evdarix.ml451.core.widget.engine.functions.math;

import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunction;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

public class FloorDynamicFunction extends DynamicFunction {

    @Override
    public Object getValue(List<Object> arguments, InstructionsEngineEnvironment env, Map<String, Object> variables) {
        if (arguments.size() > 0) {
            // The (int) casts below saturate, so 3e10 becomes 2147483647 and -3e10 becomes
            // -2147483648.
            Object val = arguments.get(0);
            if (null == val) {
                return BigDecimal.ZERO;
            } else if (val instanceof Number) {
                // Math.floor rounds toward negative infinity, so 2.7 gives 2 and -2.7 gives -3.
                return new BigDecimal((int) Math.floor(((Number) val).doubleValue()));
            } else if (val instanceof String) {
                // Strings pass through float first, so long decimals lose precision before
                // flooring.
                return new BigDecimal((int) Math.floor(Float.valueOf((String) val)));
            } else {
                return BigDecimal.ZERO;
            }
        }
        return BigDecimal.ZERO;
    }
}
