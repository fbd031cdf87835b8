/*
 * Returns BigDecimal.ONE only when every argument is false, meaning null or a Number whose
 * intValue is 0, and BigDecimal.ZERO as soon as a true one appears, so over several arguments it
 * acts as NOR.
 */
package com.evdarix.ml451.core.widget.engine.functions.compare;

import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunction;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

public class NotDynamicFunction extends DynamicFunction {

    @Override
    public Object getValue(List<Object> arguments, InstructionsEngineEnvironment environment, Map<String, Object> variables) {
        int size = arguments.size();
        for (int i = 0; i < size; i++) {
            Object leftArgument = arguments.get(i);
            if (leftArgument == null) {
                continue;
            }
            if (leftArgument instanceof Number) {
                if (((Number) leftArgument).intValue() == 0) {
                    continue;
                }
            }
            // Any non-null value that is not a zero Number, a String for example, counts as true
            // here; an empty list gives ONE.
            return BigDecimal.ZERO;
        }

        return BigDecimal.ONE;
    }

}
