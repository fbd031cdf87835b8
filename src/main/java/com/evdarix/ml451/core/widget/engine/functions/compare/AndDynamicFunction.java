/*
 * Evaluates a logical AND over any number of arguments and returns BigDecimal.ONE or
 * BigDecimal.ZERO as the truth value.
 */
package com.evdarix.ml451.core.widget.engine.functions.compare;

import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunction;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

public class AndDynamicFunction extends DynamicFunction {

    @Override
    public Object getValue(List<Object> arguments, InstructionsEngineEnvironment environment, Map<String, Object> variables) {
        int size = arguments.size();
        for (int i = 0; i < size; i++) {
            Object leftArgument = arguments.get(i);
            // Null is false, and so is any Number whose intValue is 0, so 0.5 truncates to 0 and
            // is false; Strings and other objects are true.
            if (leftArgument == null) {
                return BigDecimal.ZERO;
            }
            if (leftArgument instanceof Number) {
                if (((Number) leftArgument).intValue() == 0) {
                    return BigDecimal.ZERO;
                }
            }
        }
        // Also reached for an empty list, so AND of no arguments is ONE.
        return BigDecimal.ONE;
    }

}
