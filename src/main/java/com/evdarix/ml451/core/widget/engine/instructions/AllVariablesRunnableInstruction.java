/*
 * Evaluates to the current variable map, merged with the map from the optional variables
 * instruction when that instruction yields a Map. The merge goes into a copy, so the caller's map
 * is left unchanged.
 */
package com.evdarix.ml451.core.widget.engine.instructions;

import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;

import java.util.HashMap;
import java.util.Map;

public class AllVariablesRunnableInstruction extends RunnableInstruction {

	@Override
	public Object getComputedObject(InstructionsEngineEnvironment pEnvironment, Map<String, Object> pVariables) {
		if(mVariablesInstruction != null) {
			Object theResult = mVariablesInstruction.getComputedObject(pEnvironment, pVariables);
			if(theResult instanceof Map) {
				pVariables = new HashMap<String, Object>(pVariables);
				pVariables.putAll((Map<String, Object>)theResult);
			}
		}
		return pVariables;
	}

	@Override
	public Object getExpandedDescription() {
		return "AllVariablesRunnableInstruction";
	}

	@Override
	public boolean equals(Object pObject) {
		// equals ignores mVariablesInstruction, so any two instances compare equal even when their
		// variables instructions differ.
		return pObject instanceof AllVariablesRunnableInstruction;
	}

}
