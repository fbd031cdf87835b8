/*
 * Rounds its first argument up to a whole number and returns it as a BigDecimal, treating null or
 * unsupported types as zero.
 */
package com.evdarix.ml451.core.widget.engine.functions.math;

import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunction;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

public class CeilDynamicFunction extends DynamicFunction {

    @Override
    public Object getValue(List<Object> arguments, InstructionsEngineEnvironment env, Map<String, Object> variables) {
        if (arguments.size() < 1) {
            // An empty list returns a plain Integer 0 rather than a BigDecimal.
            return 0;
        }

        Object val;
        float number;

        val = arguments.get(0);
        if (null == val) {
            number = 0;
        } else if (val instanceof Number) {
            number = ((Number) val).floatValue();
        } else if (val instanceof String) {
            number = Float.parseFloat((String) val);
        } else {
            number = 0;
        }

        // Math.ceil works on the float widened to double: 2.1 gives 3 and -2.1 gives -2, and the
        // whole-valued double converts to BigDecimal with no fraction.
        return new BigDecimal(Math.ceil(number));
    }
}
