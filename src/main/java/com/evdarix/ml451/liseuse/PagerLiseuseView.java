/*
 * A plain FrameLayout subclass that only passes its context to its parent.
 */
package com.evdarix.ml451.liseuse;

import android.content.Context;
import android.widget.FrameLayout;

public class PagerLiseuseView extends FrameLayout {

	public PagerLiseuseView(Context context) {
		super(context);
	}
	
}
