/*
 * Widget that paints itself a solid color taken from its "source" parameter.
 */
package com.evdarix.ml451.core.widget.widgets.components.color;

import com.evdarix.ml451.core.additions.Colors;
import com.evdarix.ml451.core.widget.base.WidgetView;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.instructions.RunnableInstruction;

import java.util.Map;

public class ColorWidgetView extends WidgetView {

    public ColorWidgetView(InstructionsEngineEnvironment env, RunnableInstruction variablesInstructions, RunnableInstruction instruction, String name, String computedName, Integer parentContextNumber) {
        super(env, variablesInstructions, instruction, name, computedName, parentContextNumber);
    }

    @Override
    public void loadParams(Map<String, Object> params, Map<String, Object> previousParams) {
        super.loadParams(params, previousParams);
        // Reads mParams after the superclass load and reapplies the color on every load, whether
        // or not "source" changed.
        setBackgroundColor(Colors.asColor(mParams.get("source")));
    }
}
