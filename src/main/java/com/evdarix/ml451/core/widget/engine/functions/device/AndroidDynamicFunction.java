/*
 * Script function that returns its first argument, or BigDecimal.ONE when called with none,
 * without checking the device.
 */
package com.evdarix.ml451.core.widget.engine.functions.device;

import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunction;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

public class AndroidDynamicFunction extends DynamicFunction {

    @Override
    public Object getValue(List<Object> arguments, InstructionsEngineEnvironment env, Map<String, Object> variables) {
        int len = arguments.size();
        // An empty list gives ONE, which matches the true branch of the device-flag functions; any
        // arguments after the first are ignored.
        return (0 == len) ? BigDecimal.ONE : arguments.get(0);
    }
}
