/*
 * Root container that adds two off-screen 1x1 views at (-9999, -9999) to the widget container. One
 * is a focusable dummy created by the constructor, which resetFocus uses to pull focus off any
 * widget. The other is a holder created lazily by getHiddenElementsHolder.
 */
package com.evdarix.ml451.core.widget.base;

import android.graphics.Rect;
import android.widget.FrameLayout;

import com.evdarix.ml451.core.activity.ML451RootView;
import com.evdarix.ml451.core.additions.object.ExtendedView;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;

import java.util.Map;

/**
 * Class RootWidgetContainerView.
 *
 *
 */
public class RootWidgetContainerView extends WidgetContainerView implements ML451RootView {
	
	/**
	 * Constructor for RootWidgetContainerView.
	 * @param params FrameLayout.LayoutParams
	 * @param ins Object
	 * @param env InstructionsEngineEnvironment
	 * @param variables Map<String,Object>
	 */
	public RootWidgetContainerView(FrameLayout.LayoutParams params, Object ins, InstructionsEngineEnvironment env, Map<String,Object> variables) {
		super(params, ins, env, variables);
		mDummyFocusHolder = new ExtendedView(getContext());
		// A 1x1 rect far outside the visible area keeps the view on screen in the hierarchy but
		// unseen.
		mDummyFocusHolder.extended().setRect(new Rect(-9999, -9999, -9998, -9998));
		// Needed for requestFocus to succeed while the device is in touch mode.
		mDummyFocusHolder.setFocusableInTouchMode(true);
		addView(mDummyFocusHolder);
	}

	private ExtendedView mHiddenElementsHolder = null;

	/**
	 * Method getHiddenElementsHolder.
	 * @return ExtendedView
	 * @see com.evdarix.ml451.core.activity.ML451RootView#getHiddenElementsHolder()
	 */
	public ExtendedView getHiddenElementsHolder() {
		// Created and added once, on the first call; later calls return the same view.
		if (mHiddenElementsHolder == null) {
			mHiddenElementsHolder = new ExtendedView(getContext());
			mHiddenElementsHolder.extended().setRect(new Rect(-9999, -9999, -9998, -9998));
			addView(mHiddenElementsHolder);
		}
		return mHiddenElementsHolder;
	}

	/**
	 * This null initializer runs after super(...) returns but before the constructor body, so the
	 * assignment made there is not overwritten.
	 */
	private ExtendedView mDummyFocusHolder = null;
	/**
	 * Method resetFocus.
	 * @see com.evdarix.ml451.core.activity.ML451RootView#resetFocus()
	 */
	@Override
	public void resetFocus() {
		mDummyFocusHolder.requestFocus();
	}
}
