/*
 * Computes the screen aspect ratio as the longer pixel side divided by the shorter one, so
 * orientation does not change the result.
 */
package com.evdarix.ml451.core.widget.engine.functions.device;

import com.evdarix.ml451.core.additions.DeviceInfo;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunction;

import java.util.List;
import java.util.Map;

public class RatioDynamicFunction extends DynamicFunction {

    /**
     * Function which returns screen ratio
     */
    @Override
    public Object getValue(List<Object> arguments, InstructionsEngineEnvironment env, Map<String, Object> variables) {
        float result = 0;
        try {
            // Example: 1080 by 1920 gives 1920/1080 ≈ 1.778 either way round; a zero side makes
            // the float division give Infinity or NaN rather than throw.
            result = (float)Math.max(DeviceInfo.getMetrics().widthPixels, DeviceInfo.getMetrics().heightPixels) / (float)Math.min(DeviceInfo.getMetrics().widthPixels, DeviceInfo.getMetrics().heightPixels);
        } catch (NullPointerException ex) {
            // If getMetrics() returns null, the field access throws and this path returns Integer
            // 0, while the normal path returns a boxed Float.
            return 0;
        }
        return result;
    }
}
