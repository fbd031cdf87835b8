/*
 * Always takes the false branch of the device-flag pattern: ZERO with no arguments, null with one,
 * otherwise the second argument.
 */
package com.evdarix.ml451.core.widget.engine.functions.device;

import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunction;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

public class IOSDynamicFunction extends DynamicFunction {

    @Override
    public Object getValue(List<Object> arguments, InstructionsEngineEnvironment env, Map<String, Object> variables) {
        int len = arguments.size();
        // With three or more arguments, everything after the second is ignored, so (a, b, c) gives
        // b.
        return (0 == len) ? BigDecimal.ZERO : (1 == len) ? null : arguments.get(1);
    }
}
