/*
 * Runs the first branch of a case list whose predicate holds and returns its action's value, or
 * null when no branch matches. Predicates are evaluated in order with the merged variable map. A
 * branch without a predicate always matches, so no branch after it is ever reached.
 */
package com.evdarix.ml451.core.widget.engine.instructions;

import com.evdarix.ml451.core.additions.Maps;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CaseListRunnableInstruction extends RunnableInstruction {

	protected List<CaseItem> mCases;
	
	public List<CaseItem> getCases() {
		return mCases;
	}

	public void setCases(List<CaseItem> cases) {
		mCases = cases;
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
		
		Object theResult = null;
		List<CaseItem> theCaseItems = mCases;
		// mCases must be set. The loop stops at the first match, so the predicates after it are
		// not evaluated.
		for(CaseItem caseItem: theCaseItems) {
			RunnableInstruction thePredicate = caseItem.mPredicate;
			if(thePredicate != null) {
				Object firstResult = thePredicate.getComputedObject(pEnvironment, pVariables);
				if(firstResult != null) {
					// A predicate result counts as true unless it is null, a number whose float
					// value is zero, or Boolean false. So 0, 0.0 and false fail, while 1 and any
					// string, even "false", pass.
					if((!(firstResult instanceof Number)) || (((Number)firstResult).floatValue() != 0.f)) {
						if((!(firstResult instanceof Boolean)) || (((Boolean)firstResult).booleanValue())) {
							RunnableInstruction theAction = caseItem.mAction;
							theResult = theAction.getComputedObject(pEnvironment, pVariables);
							break;
						}
					}
				}
			}
			else {
				RunnableInstruction theAction = caseItem.mAction;
				theResult = theAction.getComputedObject(pEnvironment, pVariables);
				break;
			}
		}
		
		return theResult;
	}

	@Override
	public Object getExpandedDescription() {
		// Each branch describes itself in list order under the class name.
		List<Object> theCases = new ArrayList<Object>(mCases.size());
		for(CaseItem item: mCases) {
			theCases.add(item.getExpandedDescription());
		}
		return Maps.asMap("CaseListRunnableInstruction", theCases);
	}
	
}
