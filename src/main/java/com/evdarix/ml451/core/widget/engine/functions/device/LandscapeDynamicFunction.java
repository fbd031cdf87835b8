/*
 * Picks a value by screen orientation: in landscape it yields the first argument or ONE, otherwise
 * the second argument, ZERO or null.
 */
package com.evdarix.ml451.core.widget.engine.functions.device;

import com.evdarix.ml451.core.additions.DeviceInfo;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunction;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

public class LandscapeDynamicFunction extends DynamicFunction {

    @Override
    public Object getValue(List<Object> arguments, InstructionsEngineEnvironment env, Map<String, Object> variables) {
        int len = arguments.size();
        // Example: (10, 20) gives 10 in landscape and 20 otherwise; (10) gives 10 or null; ()
        // gives ONE or ZERO.
        return DeviceInfo.isLandscape() ? ((0 == len) ? BigDecimal.ONE : arguments.get(0)) : ((0 == len) ? BigDecimal.ZERO : (1 == len) ? null : arguments.get(1));
    }
}
