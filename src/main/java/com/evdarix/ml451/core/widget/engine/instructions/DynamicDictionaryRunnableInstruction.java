/*
 * Builds a new map from key-to-instruction pairs, evaluating each value instruction with the
 * variables after merging any extra variables into a copy. When dynamic keys are set, each key is
 * replaced by the text of its own key instruction's result, so the output keys can depend on
 * variables. The description covers only the static mapping. equals compares the variables
 * instruction and the static mapping, not the dynamic keys.
 */
package com.evdarix.ml451.core.widget.engine.instructions;

import com.evdarix.ml451.core.additions.Maps;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;

import java.util.HashMap;
import java.util.Map;

public class DynamicDictionaryRunnableInstruction extends RunnableInstruction {

	protected Map<String, RunnableInstruction> mMapping;
	/**
	 * Holds the mapping size that setMapping records to presize result maps. setMapping must
	 * therefore be given a non-null map before any evaluation.
	 */
	protected int mMappingLen;
	protected Map<String, RunnableInstruction> mDynamicKeys;

	public Map<String, RunnableInstruction> getMapping() {
		return mMapping;
	}

	public void setMapping(Map<String, RunnableInstruction> mapping) {
		mMapping = mapping;
		mMappingLen = mapping.size();
	}

	public Map<String, RunnableInstruction> getDynamicKeys() {
		return mDynamicKeys;
	}

	public void setDynamicKeys(Map<String, RunnableInstruction> dynamicKeys) {
		mDynamicKeys = dynamicKeys;
	}

	@Override
	public Object getComputedObject(InstructionsEngineEnvironment pEnvironment, Map<String, Object> pVariables) {
		Map<String, Object> theResult = new HashMap<String, Object>(mMappingLen);
		if(mVariablesInstruction != null) {
			Object theRes = mVariablesInstruction.getComputedObject(pEnvironment, pVariables);
			if(theRes instanceof Map) {
				pVariables = new HashMap<String, Object>(pVariables);
				pVariables.putAll((Map<String, Object>)theRes);
			}
		}
		if(mDynamicKeys != null) {
			for(String key: mMapping.keySet()) {
				RunnableInstruction theInstruction = mMapping.get(key);
				// Every mapping key needs a matching dynamic-key instruction, and String.valueOf
				// turns a null result into "null". For example, key "k" with a key instruction
				// yielding 3 stores its value under "3". If two keys compute the same text, the
				// one iterated later replaces the earlier one.
				String parsed = String.valueOf(mDynamicKeys.get(key).getComputedObject(pEnvironment, pVariables));
				Object theItem = theInstruction.getComputedObject(pEnvironment, pVariables);
				theResult.put(parsed, theItem);
			}
		}
		else {			
			for(String key: mMapping.keySet()) {
				RunnableInstruction theInstruction = mMapping.get(key);
				Object theItem = theInstruction.getComputedObject(pEnvironment, pVariables);
				// Without dynamic keys, the static keys are used as they are.
				theResult.put(key, theItem);
			}
		}
		return theResult;
	}

	@Override
	public Object getExpandedDescription() {
		Map<String, Object> theMapping = new HashMap<String, Object>(mMappingLen);
		for(String key: mMapping.keySet()) {
			theMapping.put(key, mMapping.get(key).getExpandedDescription());
		}
		return Maps.asMap("DynamicDictionaryRunnableInstruction", theMapping);
	}

	@Override
	public boolean equals(Object pObject) {
		// Two instances are equal when their variables instructions are both null, or this one
		// equals the other's, and their mappings are equal.
		return (pObject instanceof DynamicDictionaryRunnableInstruction) &&
				(((mVariablesInstruction == null) || (mVariablesInstruction.equals(((DynamicDictionaryRunnableInstruction)pObject).mVariablesInstruction))) && ((mVariablesInstruction != null) || (((DynamicDictionaryRunnableInstruction)pObject).mVariablesInstruction == null))) &&
				(mMapping.equals(((DynamicDictionaryRunnableInstruction)pObject).mMapping));
	}

}
