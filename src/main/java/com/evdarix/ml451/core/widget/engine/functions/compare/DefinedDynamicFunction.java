/*
 * Returns the first non-null argument, so the arguments form a fallback chain.
 */
package com.evdarix.ml451.core.widget.engine.functions.compare;

import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunction;

import java.util.List;
import java.util.Map;

public class DefinedDynamicFunction extends DynamicFunction {

    @Override
    public Object getValue(List<Object> arguments, InstructionsEngineEnvironment environment, Map<String, Object> variables) {
        for (Object object : arguments) {
            if (object != null) {
                return object;
            }
        }
        // Reached when the list is empty or every argument is null.
        return null;
    }

}
