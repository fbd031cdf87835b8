/*
 * Holds one branch of a case list: a predicate instruction, and the action run when that predicate
 * holds. A null predicate marks a default branch, which is described with only a "do" entry. The
 * action must be set before the branch is described.
 */
package com.evdarix.ml451.core.widget.engine.instructions;

import com.evdarix.ml451.core.additions.Maps;

public class CaseItem implements ExpandedDescriptor {

	protected RunnableInstruction mPredicate;
	protected RunnableInstruction mAction;
	
	public RunnableInstruction getPredicate() {
		return mPredicate;
	}

	public void setPredicate(RunnableInstruction predicate) {
		mPredicate = predicate;
	}

	public RunnableInstruction getAction() {
		return mAction;
	}

	public void setAction(RunnableInstruction action) {
		mAction = action;
	}

	@Override
	public Object getExpandedDescription() {
		if(mPredicate != null) {
			return Maps.asMap("case", mPredicate.getExpandedDescription(), "do", mAction.getExpandedDescription());
		}
		else {
			return Maps.asMap("do", mAction.getExpandedDescription());
		}
	}

}
