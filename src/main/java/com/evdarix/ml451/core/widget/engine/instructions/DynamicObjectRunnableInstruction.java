/*
 * Wraps a single instruction so that it runs with an extended variable scope. Any map from the
 * variables instruction is merged into a copy of the variables, and the wrapped instruction's
 * result is returned unchanged. mInstruction must be set before evaluating or describing.
 */
package com.evdarix.ml451.core.widget.engine.instructions;

import com.evdarix.ml451.core.additions.Maps;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;

import java.util.HashMap;
import java.util.Map;

public class DynamicObjectRunnableInstruction extends RunnableInstruction {

	protected RunnableInstruction mInstruction;
	
	public RunnableInstruction getRunnableInstruction() {
		return mInstruction;
	}

	public void setRunnableInstruction(RunnableInstruction runnableInstruction) {
		mInstruction = runnableInstruction;
	}

	@Override
	public Object getComputedObject(InstructionsEngineEnvironment pEnvironment, Map<String, Object> pVariables) {
		if(mVariablesInstruction != null) {
			Object theResult = mVariablesInstruction.getComputedObject(pEnvironment, pVariables);
			if(theResult instanceof Map) {
				pVariables = new HashMap<String, Object>(pVariables);
				// Copying keeps the new entries out of the caller's map, and on a shared name the
				// merged value replaces the outer one.
				pVariables.putAll((Map<String, Object>)theResult);
			}
		}
		return mInstruction.getComputedObject(pEnvironment, pVariables);
	}

	@Override
	public Object getExpandedDescription() {
		return Maps.asMap("DynamicObjectRunnableInstruction", mInstruction.getExpandedDescription());
	}

}
