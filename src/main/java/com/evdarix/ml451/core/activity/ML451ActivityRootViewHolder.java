/*
 * Lets callers get the root view from either activity type.
 */
package com.evdarix.ml451.core.activity;

public interface ML451ActivityRootViewHolder {
	
	public ML451RootView getRootView ();
	
}
