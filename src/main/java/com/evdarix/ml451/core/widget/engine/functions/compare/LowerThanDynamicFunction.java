/*
 * Checks that the arguments form a strictly increasing chain by comparing each adjacent pair as
 * floats, and returns BigDecimal.ONE only when every pair holds, else BigDecimal.ZERO.
 */
package com.evdarix.ml451.core.widget.engine.functions.compare;

import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunction;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

public class LowerThanDynamicFunction extends DynamicFunction {

    @Override
    public Object getValue(List<Object> arguments, InstructionsEngineEnvironment environment, Map<String, Object> variables) {
        int size = arguments.size();

        // Fewer than two arguments gives ONE; for 1, 3, 3 the pair 3, 3 fails and ZERO is
        // returned.
        for (int i = 0; i + 1 < size; i++) {
            Object leftArgument = arguments.get(i);
            Object rightArgument = arguments.get(i + 1);

            // Values that are neither Number nor String, null included, compare as 0.
            float leftFloat = 0;
            float rightFloat = 0;
            if (leftArgument instanceof Number) {
                leftFloat = ((Number) leftArgument).floatValue();
            } else if (leftArgument instanceof String) {
                // Non-numeric text makes Float.parseFloat throw NumberFormatException, which
                // escapes getValue.
                leftFloat = Float.parseFloat((String) leftArgument);
            }

            if (rightArgument instanceof Number) {
                rightFloat = ((Number) rightArgument).floatValue();
            } else if (rightArgument instanceof String) {
                rightFloat = Float.parseFloat((String) rightArgument);
            }

            if (leftFloat >= rightFloat) {
                return BigDecimal.ZERO;
            }
        }
        return BigDecimal.ONE;
    }

}
