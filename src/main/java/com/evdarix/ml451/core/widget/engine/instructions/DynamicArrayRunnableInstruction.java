/*
 * Builds a new list by evaluating each component instruction in order, after merging any extra
 * variables into a copy of the variable map. The list has one entry per component, null results
 * included. Its description lists each component's description under the class name.
 */
package com.evdarix.ml451.core.widget.engine.instructions;

import com.evdarix.ml451.core.additions.Maps;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DynamicArrayRunnableInstruction extends RunnableInstruction {

	protected List<RunnableInstruction> mComponents;
	
	public List<RunnableInstruction> getComponents() {
		return mComponents;
	}

	public void setComponents(List<RunnableInstruction> components) {
		mComponents = components;
	}

	@Override
	public Object getComputedObject(InstructionsEngineEnvironment pEnvironment, Map<String, Object> pVariables) {
		// Components must be set before evaluation; an empty component list yields an empty list.
		int theLength = mComponents.size();
		List<Object> theResult = new ArrayList<Object>(theLength);
		if(mVariablesInstruction != null) {
			Object theRes = mVariablesInstruction.getComputedObject(pEnvironment, pVariables);
			if(theRes instanceof Map) {
				pVariables = new HashMap<String, Object>(pVariables);
				pVariables.putAll((Map<String, Object>)theRes);
			}
		}
		// The result keeps the order of mComponents, so components yielding 1 and "a" give [1,
		// "a"].
		for(RunnableInstruction component: mComponents) {
			Object theItem = component.getComputedObject(pEnvironment, pVariables);
			theResult.add(theItem);
		}
		return theResult;
	}

	@Override
	public Object getExpandedDescription() {
		List<Object> theComponents = new ArrayList<Object>(mComponents.size());
		for(RunnableInstruction component: mComponents) {
			theComponents.add(component.getExpandedDescription());
		}
		return Maps.asMap("DynamicArrayRunnableInstruction", theComponents);
	}

}
