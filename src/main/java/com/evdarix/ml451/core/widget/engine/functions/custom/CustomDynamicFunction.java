/*
 * Runs a user-defined function body: getValue copies the caller's variables, binds each argument
 * to its declared name, exposes the full list as "arguments", and evaluates the stored
 * RunnableInstruction in that scope. Both setters must be called before getValue, because it
 * dereferences both fields without a null check.
 */
package com.evdarix.ml451.core.widget.engine.functions.custom;

import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunction;
import com.evdarix.ml451.core.widget.engine.instructions.RunnableInstruction;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CustomDynamicFunction extends DynamicFunction {

    /**
     * Parameter names, matched to arguments by position.
     */
    protected List<String> mArgumentNames;
    protected RunnableInstruction mInstruction;

    public List<String> getArgumentNames() {
        return mArgumentNames;
    }

    public void setArgumentNames(List<String> argumentNames) {
        mArgumentNames = argumentNames;
    }

    public RunnableInstruction getInstruction() {
        return mInstruction;
    }

    public void setInstruction(RunnableInstruction instruction) {
        mInstruction = instruction;
    }

    @Override
    public Object getValue(List<Object> arguments, InstructionsEngineEnvironment environment, Map<String, Object> variables) {
        // Working on a copy keeps these bindings local to this call, so the caller's map is not
        // changed by the puts below.
        Map<String, Object> customVariables = new HashMap<>(variables);
        customVariables.put("arguments", arguments);
        // Extra arguments are reachable only through "arguments", and names past the argument
        // count stay unbound; names a, b with arguments 1, 2, 3 bind a=1, b=2. A parameter named
        // "arguments" replaces the list, because it is put afterwards.
        int size = Math.min(mArgumentNames.size(), arguments.size());
        for (int i = 0; i < size; i++) {
            String argumentName = mArgumentNames.get(i);
            Object argumentValue = arguments.get(i);
            customVariables.put(argumentName, argumentValue);
        }
        return mInstruction.getComputedObject(environment, customVariables);
    }

}
