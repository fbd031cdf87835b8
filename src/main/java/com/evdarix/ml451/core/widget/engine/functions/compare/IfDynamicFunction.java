/*
 * Picks a value by a condition: the first argument is the test, the second is returned when it is
 * true and the third when it is false.
 */
package com.evdarix.ml451.core.widget.engine.functions.compare;

import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunction;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

public class IfDynamicFunction extends DynamicFunction {

    @Override
    public Object getValue(List<Object> arguments, InstructionsEngineEnvironment environment, Map<String, Object> variables) {

        // At least one argument is required, since get(0) throws on an empty list.
        Object booleanArgument = arguments.get(0);
        int size = arguments.size();

        // The test is false when it is null or a Number with intValue 0; without a third argument
        // the false branch gives null.
        if (booleanArgument == null) {
            return size > 2 ? arguments.get(2) : null;
        }

        if (booleanArgument instanceof Number) {
            if (((Number) booleanArgument).intValue() == 0) {
                return size > 2 ? arguments.get(2) : null;
            }
        }

        // Any other test value is true; with no second argument ONE is returned.
        return size > 1 ? arguments.get(1) : BigDecimal.ONE;
    }

}
