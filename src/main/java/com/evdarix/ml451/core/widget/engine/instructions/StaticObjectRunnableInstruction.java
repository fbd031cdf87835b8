/*
 * Wraps a fixed value that is returned as the computed result regardless of environment or
 * variables; other instructions use it to inject a prepared variables map into a chain.
 */
package com.evdarix.ml451.core.widget.engine.instructions;

import com.evdarix.ml451.core.additions.Maps;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;

import java.util.Map;

public class StaticObjectRunnableInstruction extends RunnableInstruction {

    protected Object mObject;

    public Object getObject() {
        return mObject;
    }

    public void setObject(final Object object) {
        mObject = object;
    }

    @Override
    public Object getComputedObject(final InstructionsEngineEnvironment env,
            final Map<String, Object> variables) {
        // The same reference is returned on every call, so a mutable map held here is shared by
        // everyone who evaluates this instruction.
        return mObject;
    }

    @Override
    public Object getExpandedDescription() {
        return mObject instanceof ExpandedDescriptor ? Maps.asMap(new Object[] {"StaticObjectRunnableInstruction", ((ExpandedDescriptor) mObject).getExpandedDescription()}) : Maps.asMap(new Object[] {"StaticObjectRunnableInstruction", mObject});
    }

    @Override
    public boolean equals(final Object object) {
        if (!(object instanceof StaticObjectRunnableInstruction)) {
            return false;
        }

        // This is true when both objects are null, or when mObject equals the other's object; the
        // variables instruction is not compared.
        if ((mObject == null
                || mObject.equals(((StaticObjectRunnableInstruction) object).mObject)) && (mObject != null || ((StaticObjectRunnableInstruction) object).mObject == null)) {
            return true;
        }

        return false;
    }

}
