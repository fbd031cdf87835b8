/*
 * Returns the smallest of its arguments as a BigDecimal, comparing in float; null and unsupported
 * types take part as zero instead of being skipped.
 */
package com.evdarix.ml451.core.widget.engine.functions.math;

import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunction;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

public class MinDynamicFunction extends DynamicFunction {

    @Override
    public Object getValue(List<Object> arguments, InstructionsEngineEnvironment env, Map<String, Object> variables) {
        float result;
        int len;
        Object val;

        // Needs at least one argument, which seeds the running minimum; a non-numeric string
        // throws NumberFormatException from parseFloat.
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
        for(int i=1;i<len;i++) {
            val = arguments.get(i);
            if (null != val) {
                if (val instanceof Number) {
                    result = Math.min(result, ((Number) val).floatValue());
                } else if (val instanceof String) {
                    result = Math.min(result, Float.parseFloat((String) val));
                } else {
                    // Unsupported object types count as 0 in the same way as null.
                    result = Math.min(result, 0);
                }
            } else {
                // A null argument caps the result at 0, so (5, null, 3) gives 0 rather than 3.
                result = Math.min(result, 0);
            }
        }

        //if float result return BigDecimal
        return new BigDecimal(result);
    }
}
