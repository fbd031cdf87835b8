/*
 * Returns BigDecimal.ZERO as soon as any adjacent pair is equal under ExtendedObject.areEqual,
 * else BigDecimal.ONE.
 */
package com.evdarix.ml451.core.widget.engine.functions.compare;

import com.evdarix.ml451.core.additions.object.ExtendedObject;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunction;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

public class IsntDynamicFunction extends DynamicFunction {

    @Override
    public Object getValue(List<Object> arguments, InstructionsEngineEnvironment environment, Map<String, Object> variables) {
        int size = arguments.size();

        // Only neighbours are compared, so a, b, a gives ONE although the first and last match;
        // fewer than two arguments also gives ONE.
        for (int i = 0; i + 1 < size; i++) {
            Object leftArgument = arguments.get(i);
            Object rightArgument = arguments.get(i + 1);
            if (ExtendedObject.areEqual(leftArgument, rightArgument)) {
                return BigDecimal.ZERO;
            }
        }

        return BigDecimal.ONE;
    }

}
