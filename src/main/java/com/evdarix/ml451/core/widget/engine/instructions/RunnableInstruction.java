/*
 * Base type of the widget engine's instructions: subclasses override getComputedObject to produce
 * a value from the environment and variables, and getExpandedDescription to describe themselves,
 * while the defaults here return null.
 */
package com.evdarix.ml451.core.widget.engine.instructions;

import com.evdarix.ml451.core.additions.object.ExtendedObject;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import net.arnx.jsonic.JSON;

import java.util.Map;

public class RunnableInstruction extends ExtendedObject implements ExpandedDescriptor {

    /**
     * Subclasses use this field so that, when it evaluates to a map, the map is overlaid on a copy
     * of the incoming variables before the rest of the instruction runs.
     */
    protected RunnableInstruction mVariablesInstruction;

    public RunnableInstruction getVariablesInstruction() {
        return mVariablesInstruction;
    }

    public void setVariablesInstruction(
            final RunnableInstruction variablesInstruction) {
        mVariablesInstruction = variablesInstruction;
    }

    public Object getComputedObject(final InstructionsEngineEnvironment env,
            final Map<String, Object> variables) {
        return null;
    }

    @Override
    public Object getExpandedDescription() {
        return null;
    }

    @Override
    public String toString() {
        final Object expandedDescription = getExpandedDescription();
        // The description is encoded with JSONIC as indented JSON; when there is no description,
        // the default Object text is used.
        return expandedDescription == null ? super.toString() : JSON.encode(expandedDescription,
                true);
    }

}
