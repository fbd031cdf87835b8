/*
 * Looks up a value in the current variables through KeyPath, using either a fixed name or one
 * computed by another instruction. Before the lookup, a map returned by the inherited variables
 * instruction is overlaid on a copy of the caller's variables. Both the dynamic name and the
 * lookup see that merged map.
 */
package com.evdarix.ml451.core.widget.engine.instructions;

import com.evdarix.ml451.core.additions.KeyPath;
import com.evdarix.ml451.core.additions.Maps;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;

import java.util.HashMap;
import java.util.Map;

public class ReadVariableRunnableInstruction extends RunnableInstruction {

    protected String mName;
    /**
     * When set, this is evaluated on every call to produce the key, and it overrides mName.
     */
    protected RunnableInstruction mDynamicName;

    public String getName() {
        return mName;
    }

    public void setName(final String name) {
        mName = name;
    }

    public RunnableInstruction getDynamicName() {
        return mDynamicName;
    }

    public void setDynamicName(final RunnableInstruction dynamicName) {
        mDynamicName = dynamicName;
    }

    @Override
    public Object getComputedObject(final InstructionsEngineEnvironment env,
            final Map<String, Object> variables) {
        final Map<String, Object> variables2;

        if (mVariablesInstruction != null) {
            final Object variablesResult =
                    mVariablesInstruction.getComputedObject(env, variables);
            // Non-map results are ignored, and a map is merged into a copy, so the caller's
            // variables are never modified. Example: caller variables {a: 1} with the result {a:
            // 2, b: 3} give {a: 2, b: 3} for the lookup.
            if (variablesResult instanceof Map<?, ?>) {
                variables2 = new HashMap<String, Object>(variables);
                variables2.putAll((Map<String, Object>) variablesResult);
            } else {
                variables2 = variables;
            }
        } else {
            variables2 = variables;
        }

        final Object result;

        if (mDynamicName != null) {
            // The computed name must be a String or null, or the cast throws ClassCastException.
            final String key = (String) mDynamicName.getComputedObject(env, variables2);
            result = KeyPath.get(variables2, key);
        } else {
            result = KeyPath.get(variables2, mName);
        }

        return result;
    }

    @Override
    public Object getExpandedDescription() {
        return mDynamicName != null ? Maps.asMap(new Object[] {"ReadVariablesRunnableInstruction", mDynamicName.getExpandedDescription()}) : Maps.asMap(new Object[] {"ReadVariablesRunnableInstruction", mName});
    }

    @Override
    public boolean equals(final Object object) {
        if (!(object instanceof ReadVariableRunnableInstruction)) {
            return false;
        }

        // Name, dynamic name and variables instruction are each compared in a null-aware way.
        if ((mName != null && !mName.equals(((ReadVariableRunnableInstruction) object).mName))
                || (mName == null && ((ReadVariableRunnableInstruction) object).mName != null)) {
            return false;
        }
        if ((mDynamicName != null
                && !mDynamicName.equals(((ReadVariableRunnableInstruction) object).mDynamicName))
                || (mDynamicName == null && ((ReadVariableRunnableInstruction) object).mDynamicName != null)) {
            return false;
        }

        if ((mVariablesInstruction != null
                && !mVariablesInstruction.equals(((ReadVariableRunnableInstruction) object).mVariablesInstruction))
                || (mVariablesInstruction == null && ((ReadVariableRunnableInstruction) object).mVariablesInstruction != null)) {
            return false;
        }

        return true;
    }
}
