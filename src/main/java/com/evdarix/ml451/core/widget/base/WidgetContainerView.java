package com.evdarix.ml451.core.widget.base;

import android.content.Context;
import android.graphics.Rect;
import android.widget.FrameLayout;

import com.evdarix.ml451.core.additions.object.ExtendedView;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;

import java.util.Map;

/**
 * Class WidgetContainerView.
 *
 *
 */
public class WidgetContainerView extends ExtendedView {
	
	/**
	 * Constructor for WidgetContainerView.
	 * @param context Context
	 */
	public WidgetContainerView(Context context) {
		super(context);
	}
	
	/**
	 * Constructor for WidgetContainerView.
	 * @param params FrameLayout.LayoutParams
	 * @param ins Object
	 * @param env InstructionsEngineEnvironment
	 * @param variables Map<String,Object>
	 */
	public WidgetContainerView(FrameLayout.LayoutParams params, Object ins, InstructionsEngineEnvironment env, Map<String,Object> variables) {
		super(env.activity);
		mInstruction = ins;
		mEnv = env;
		mVariables = variables;
		requestLayout();
	}

	private Object mInstruction;
	private InstructionsEngineEnvironment mEnv;
	private Map<String,Object> mVariables;
	private WidgetView mWidget;

	/**
	 * Method layoutSubviews.
	 * @param width int
	 * @param height int
	 * @see com.evdarix.ml451.core.additions.object.ExtendedView#layoutSubviews(int, int)
	 */
	@Override
	public void layoutSubviews(int width, int height) {
		super.layoutSubviews(width, height);
		
		// Every layout pass rebuilds from the instruction, passing the current widget so it can be
		// reused.
		WidgetView widget = SubwidgetLayoutWidgetView.getWidgetFromRawParams(mInstruction, getLayoutParams(), mWidget, mEnv.dataSource, null, mVariables);
		// A widget replaced by a different one is released before the new one is kept.
		if (mWidget != null && mWidget != widget) {
			mWidget.release();
			mWidget = null;
		}
		if (widget != null) {
			mWidget = widget;
			// Added only when not already a child, so repeated layouts do not add it twice.
			if (mWidget.getParent() != this) {
				addView(mWidget);
			}
		}
		if (mWidget != null) {
			// The child always fills the whole container.
			mWidget.extended().setRect(new Rect(0, 0, width, height));
		}
	}

	/**
	 * Method release.
	 * @return boolean
	 * @see com.evdarix.ml451.core.additions.object.ExtendedView#release()
	 */
	@Override
	public boolean release() {
		// The child is released before this view's own release.
		if (mWidget != null) {
			mWidget.release();
			mWidget = null;
		}
		return super.release();
	}
}
