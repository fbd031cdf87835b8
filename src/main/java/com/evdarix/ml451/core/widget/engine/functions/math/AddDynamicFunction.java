/*
 * Sums its arguments in float arithmetic and returns the total as a BigDecimal; numbers and
 * numeric strings count, and null or other types add nothing.
 */
package com.evdarix.ml451.core.widget.engine.functions.math;

import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunction;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

public class AddDynamicFunction extends DynamicFunction {

    @Override
    public Object getValue(List<Object> arguments, InstructionsEngineEnvironment env, Map<String, Object> variables) {
        float result;
        int len;
        Object val;

        // Requires at least one argument, since get(0) on an empty list throws; a non-numeric
        // string makes parseFloat throw NumberFormatException.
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

        // The final float becomes a BigDecimal of its exact binary value, so a sum of 0.1 shows as
        // 0.100000001490116119384765625.
        len = arguments.size();
        // Example: ("2", 3, null) gives 5; skipped values leave the running sum as it is.
        for(int i=1;i<len;i++) {
            val = arguments.get(i);
            if (null != val) {
                if (val instanceof Number) {
                    result = result + ((Number) val).floatValue();
                } else if (val instanceof String) {
                    result = result + Float.parseFloat((String) val);
                }
            }
        }

        //if float result return BigDecimal
        return new BigDecimal(result);
    }
}
