/*
 * Builds a string by joining literal parts with the results of embedded instructions, in order,
 * after merging any extra variables into a copy of the variable map. Its description keeps the
 * literals and expands the instructions. equals compares the variables instruction and the
 * component list.
 */
package com.evdarix.ml451.core.widget.engine.instructions;

import com.evdarix.ml451.core.additions.Maps;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DynamicStringRunnableInstruction extends RunnableInstruction {

	protected List<Object> mComponents;
	
	public List<Object> getComponents() {
		return mComponents;
	}

	public void setComponents(List<Object> pComponents) {
		mComponents = pComponents;
	}

	@Override
	public Object getComputedObject(InstructionsEngineEnvironment pEnvironment, Map<String, Object> pVariables) {
		if(mVariablesInstruction != null) {
			Object theResult = mVariablesInstruction.getComputedObject(pEnvironment, pVariables);
			if(theResult instanceof Map) {
				pVariables = new HashMap<String, Object>(pVariables);
				pVariables.putAll((Map<String, Object>)theResult);
			}
		}
		
		// Starting from an empty string means that an empty component list yields an empty string,
		// never null.
		String theResult = "";
		for(Object component: mComponents) {
			// Components must be strings or RunnableInstructions, because any other type fails the
			// cast. Results are appended by string concatenation, so a null result becomes "null";
			// for example, ["id-", x] with x yielding 7 gives "id-7".
			if(component instanceof String) {
				theResult += component;
			}
			else {
				theResult += ((RunnableInstruction)component).getComputedObject(pEnvironment, pVariables);
			}
		}
		return theResult;
	}

	@Override
	public Object getExpandedDescription() {
		List<Object> theComponents = new ArrayList<Object>(mComponents.size());
		for(Object component: mComponents) {
			// Instruction components are replaced by their descriptions, while string literals
			// stay as they are.
			if(component instanceof ExpandedDescriptor) {
				component = ((ExpandedDescriptor)component).getExpandedDescription();
			}
			theComponents.add(component);
		}
		return Maps.asMap("DynamicStringRunnableInstruction", theComponents);
	}

	@Override
	public boolean equals(Object pObject) {
		// Equality needs both variables instructions null, or this one equal to the other's, plus
		// equal component lists.
		return (pObject instanceof DynamicStringRunnableInstruction) &&
				(((mVariablesInstruction == null) || (mVariablesInstruction.equals(((DynamicStringRunnableInstruction)pObject).mVariablesInstruction))) && ((mVariablesInstruction != null) || (((DynamicStringRunnableInstruction)pObject).mVariablesInstruction == null))) &&
				(mComponents.equals(((DynamicStringRunnableInstruction)pObject).mComponents));
	}

}
