/*
 * Reads one value from the session context in the environment, keyed either by a fixed name or by
 * a name computed at run time, and returns that value as it is.
 */
package com.evdarix.ml451.core.widget.engine.instructions;

import com.evdarix.ml451.core.additions.Maps;
import com.evdarix.ml451.core.session.SessionReader;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;

import java.util.Map;

public class ReadContextRunnableInstruction extends RunnableInstruction {

    protected String mName;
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
        final SessionReader context = env.context;
        final Object result;

        // A dynamic name takes precedence over mName, and its result must be a String or null,
        // otherwise the cast throws ClassCastException. The inherited variables instruction is not
        // evaluated here, so the dynamic name sees the variables exactly as they were passed in.
        if (mDynamicName != null) {
            final String key = (String) mDynamicName.getComputedObject(env, variables);
            result = context.get(key);
        } else {
            result = context.get(mName);
        }

        return result;
    }

    @Override
    public Object getExpandedDescription() {
        return mDynamicName != null ? Maps.asMap(new Object[] {"ReadContextRunnableInstruction", mDynamicName.getExpandedDescription()}) : Maps.asMap(new Object[] {"ReadContextRunnableInstruction", mName});
    }

}
