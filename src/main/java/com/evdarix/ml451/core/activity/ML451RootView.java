/*
 * Root view contract: a holder for hidden elements, and a focus reset.
 */
package com.evdarix.ml451.core.activity;

import com.evdarix.ml451.core.additions.object.ExtendedView;

public interface ML451RootView {
	
	public ExtendedView getHiddenElementsHolder();
	public void resetFocus ();
	
}
