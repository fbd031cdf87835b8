/*
 * Takes the float remainder of the first argument by each later argument in turn, left to right,
 * and returns it as a BigDecimal.
 */
package com.evdarix.ml451.core.widget.engine.functions.math;

import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunction;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

public class ModuloDynamicFunction extends DynamicFunction {

    @Override
    public Object getValue(List<Object> arguments, InstructionsEngineEnvironment env, Map<String, Object> variables) {
        float result;
        int len;
        Object val1, val2;

        // At least one argument is needed; a null or unsupported first value starts at zero, and
        // zero modulo any nonzero divisor stays zero.
        val1 = arguments.get(0);
        if (null == val1) {
            result = 0;
        } else if (val1 instanceof Number) {
            result = ((Number) val1).floatValue();
        } else if (val1 instanceof String) {
            result = Float.parseFloat((String) val1);
        } else {
            result = 0;
        }

        len = arguments.size();
        // Example: (17, 5, 2) gives 17 % 5 = 2, then 2 % 2 = 0; null and unsupported divisors are
        // skipped.
        for(int i=1;i<len;i++) {
            val2 = arguments.get(i);
            if (null != val2) {
                if (val2 instanceof Number) {
                    // The sign follows the dividend, so (-7, 3) gives -1.
                    result = result % ((Number) val2).floatValue();
                } else if (val2 instanceof String) {
                    // Float.valueOf parses the same way as parseFloat, so a non-numeric string
                    // throws NumberFormatException.
                    result = result % Float.valueOf((String) val2);
                }
            }
        }

        //if float result return BigDecimal; a zero divisor gives NaN, which BigDecimal cannot hold,
        //so that float is returned as it is
        return Float.isInfinite(result) || Float.isNaN(result) ? (Object) result : new BigDecimal(result);
    }
}
