/*
 * Subtracts each later argument from the first one in order, using float arithmetic, and returns
 * the result as a BigDecimal.
 */
package com.evdarix.ml451.core.widget.engine.functions.math;

import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunction;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

public class SubtractDynamicFunction extends DynamicFunction {

    @Override
    public Object getValue(List<Object> arguments, InstructionsEngineEnvironment env, Map<String, Object> variables) {
        float result;
        int len;
        Object val;

        // At least one argument is required, and a single argument comes back converted, so ("4")
        // gives 4; a non-numeric string throws NumberFormatException.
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
        // Example: ("10", 3, null, 2) gives 5; null and unsupported types are skipped, which here
        // has the same effect as subtracting zero.
        for(int i=1;i<len;i++) {
            val = arguments.get(i);
            if (null != val) {
                if (val instanceof Number) {
                    result = result - ((Number) val).floatValue();
                } else if (val instanceof String) {
                    result = result - Float.parseFloat((String) val);
                }
            }
        }

        //if float result return BigDecimal
        return new BigDecimal(result);
    }
}
