/*
 * Divides the first argument by each later argument in turn, left to right, using float
 * arithmetic.
 */
package com.evdarix.ml451.core.widget.engine.functions.math;

import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunction;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

public class DivideDynamicFunction extends DynamicFunction {

    @Override
    public Object getValue(List<Object> arguments, InstructionsEngineEnvironment env, Map<String, Object> variables) {
        float result;
        int len;
        Object val;

        // Needs at least one argument; a null or unsupported first value starts the dividend at
        // zero, so any nonzero divisors then give zero.
        val = arguments.get(0);
        if (null == val) {
            result = 0;
        } else if (val instanceof Number) {
            result = ((Number) val).floatValue();
        } else if (val instanceof String) {
            result = Float.parseFloat((String) val);
        } else {
            result = 0;
        }

        len = arguments.size();
        // Example: ("10", 4, null, 2) gives 10/4 = 2.5, then 2.5/2 = 1.25; null and unsupported
        // objects are skipped, not treated as zero divisors.
        for(int i=1;i<len;i++) {
            val = arguments.get(i);
            if (null != val) {
                if (val instanceof Number) {
                    result = result / ((Number) val).floatValue();
                } else if (val instanceof String) {
                    result = result / Float.parseFloat((String) val);
                }
            }
        }

        //if float result return BigDecimal; a zero divisor gives Infinity or NaN, which BigDecimal
        //cannot hold, so that float is returned as it is
        return Float.isInfinite(result) || Float.isNaN(result) ? (Object) result : new BigDecimal(result);
    }
}
