/*
 * Evaluates a list of instructions in order and merges the maps they return, with each component
 * seeing the variables produced by the ones before it. The incoming variables, overlaid with the
 * inherited variables instruction's map if there is one, seed a working copy that the components
 * extend. The returned map contains only what the components produced.
 */
package com.evdarix.ml451.core.widget.engine.instructions;

import com.evdarix.ml451.core.additions.Maps;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VariablesChainRunnableInstruction extends RunnableInstruction {

    /**
     * The components are evaluated in list order, and the list must be set before evaluation or
     * description.
     */
    protected List<RunnableInstruction> mComponents;

    @Override
    public Object getComputedObject(final InstructionsEngineEnvironment env,
            final Map<String, Object> variables) {
        final Object result;
        Map<String, Object> variables2 = variables;

        boolean variablesCopied = false;
        if (mVariablesInstruction != null) {
            final Object variablesResult =
                    mVariablesInstruction.getComputedObject(env, variables);
            if (variablesResult instanceof Map<?, ?>) {
                variables2 = new HashMap<String, Object>(variables);
                variablesCopied = true;
                variables2.putAll((Map<String, Object>) variablesResult);
            }
        }

        // The working map receives every component's output, so it has to be a copy and never the
        // caller's own map.
        if (!variablesCopied) {
            // Copy dict for variables chain evaluation
            variables2 = new HashMap<String, Object>(variables2);
        }

        final Map<String, Object> resultMap = new HashMap<String, Object>();
        result = resultMap;
        // Example: components returning {x: 1} and then {x: 2, y: 3} yield {x: 2, y: 3}. Later
        // keys win, the second component already sees x = 1, and non-map results are skipped.
        for (final RunnableInstruction c : mComponents) {
            final Object value = c.getComputedObject(env, variables2);
            if (value instanceof Map<?, ?>) {
                variables2.putAll((Map<String, Object>) value);
                resultMap.putAll((Map<String, Object>) value);
            }
        }

        return result;
    }

    @Override
    public Object getExpandedDescription() {
        // Components that implement ExpandedDescriptor are replaced by their descriptions, and any
        // others are kept as they are.
        final List<Object> components = new ArrayList<Object>(mComponents.size());
        for (final Object object : mComponents) {
            if (object instanceof ExpandedDescriptor) {
                components.add(((ExpandedDescriptor) object).getExpandedDescription());
            } else {
                components.add(object);
            }
        }

        return Maps.asMap(new Object[] {"VariablesChainRunnableInstruction", components});
    }

    @Override
    public boolean equals(final Object object) {
        if (!(object instanceof VariablesChainRunnableInstruction)) {
            return false;
        }

        if ((mVariablesInstruction != null
                && !mVariablesInstruction.equals(((VariablesChainRunnableInstruction) object).mVariablesInstruction))
                || (mVariablesInstruction == null && ((VariablesChainRunnableInstruction) object).mVariablesInstruction != null)) {
            return false;
        }

        // The component lists are compared with List.equals, element by element and in order.
        if (!mComponents.equals(((VariablesChainRunnableInstruction) object).mComponents)) {
            return false;
        }

        return true;
    }

}
