/*
 * Calls a dynamic function with arguments computed from child instructions. Evaluation first
 * merges any extra variables into a copy of the map. It then uses mFunction, or, when that is
 * unset, looks mName up in the environment's function table. Each argument is computed in list
 * order with the merged variables, and the resulting values are passed to getValue.
 * getExpandedDescription returns a nested map of the function name and the argument descriptions.
 */
package com.evdarix.ml451.core.widget.engine.instructions;

import com.evdarix.ml451.core.additions.Maps;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CallRunnableInstruction extends RunnableInstruction {

	protected String mName;
	protected List<RunnableInstruction> mArguments;
	protected DynamicFunction mFunction;
	
	public List<RunnableInstruction> getArguments() {
		return mArguments;
	}

	public void setArguments(List<RunnableInstruction> arguments) {
		mArguments = arguments;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}

	public DynamicFunction getFunction() {
		return mFunction;
	}

	public void setFunction(DynamicFunction function) {
		mFunction = function;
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
		DynamicFunction theFunction = mFunction;
		// A set mFunction takes precedence over the name. The table lookup happens on every
		// evaluation, at call time, not when the instruction is built.
		if((theFunction == null) && (mName != null)) {
			theFunction = pEnvironment.functions.get(mName);
		}
		Object theValue = null;
		// An unknown name, or no function at all, yields null without evaluating any argument.
		if(theFunction != null) {
			List<Object> theArguments;
			if(mArguments != null) {
				int theLength = mArguments.size();
				theArguments = new ArrayList<Object>(theLength);
				for(RunnableInstruction argument: mArguments) {
					// Arguments are computed before the call, and a null result is passed on as a
					// null entry.
					Object theArgument = argument.getComputedObject(pEnvironment, pVariables);
					theArguments.add(theArgument);
				}
			}
			else {
				// A null argument list becomes an empty immutable list, not null.
				theArguments = Collections.emptyList();
			}
			theValue = theFunction.getValue(theArguments, pEnvironment, pVariables);
		}
		return theValue;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Object getExpandedDescription() {
		if(mArguments != null) {
			List<Object> theDescriptionArguments = new ArrayList<Object>(mArguments.size());
			for(Object argument: mArguments) {
				// Arguments that can describe themselves are expanded; any others are added as
				// they are.
				if(argument instanceof ExpandedDescriptor) {
					argument = ((ExpandedDescriptor)argument).getExpandedDescription();
				}
				theDescriptionArguments.add(argument);
			}
			return Maps.asMap("CallRunnableInstruction", Maps.asMap("function", mName, "arguments", theDescriptionArguments));
		}
		else {
			return Maps.asMap("CallRunnableInstruction", Maps.asMap("function", mName));
		}
	}

}
