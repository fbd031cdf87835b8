/*
 * Page indicator that draws a row or a column of equal dots and highlights the dot for the current
 * page. loadParams resolves the page count and current index into mLength and mLocation, either
 * from a literal map or reactively from session values named after a string "source", and then
 * requests layout. layoutSubviews resizes the pool of DotsView children to mLength, then places
 * and colors each dot.
 */
package com.evdarix.ml451.core.widget.widgets.components.dots;

import android.graphics.Color;
import android.graphics.Rect;

import com.evdarix.ml451.core.additions.DotsView;
import com.evdarix.ml451.core.additions.Units;
import com.evdarix.ml451.core.session.SessionContext;
import com.evdarix.ml451.core.widget.base.WidgetView;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.instructions.RunnableInstruction;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DotsWidgetView extends WidgetView {

	public DotsWidgetView(InstructionsEngineEnvironment env, RunnableInstruction variablesInstructions, RunnableInstruction instruction, String name, String computedName, Integer parentContextNumber) {
		super(env, variablesInstructions, instruction, name, computedName, parentContextNumber);
	}
	
	@Override
	public void loadParams(Map<String, Object> params, Map<String, Object> previousParams) {
		super.loadParams(params, previousParams);
		
		// The dot pool survives reloads so layout can reuse existing views.
		if (mDotViews == null) {
			mDotViews = new ArrayList<Object>();
		}

		// "dark" uses white dots at 60% and 20% opacity (153 and 51 of 255); any other style uses
		// black at 80% and 20%.
		if (mParams.get("style").equals("dark")) {
			mCurrentColor = Color.argb(153, 255, 255, 255);
			mOtherColor = Color.argb(51, 255, 255, 255);
		}
		else {
			mCurrentColor = Color.argb(204, 0, 0, 0);
			mOtherColor = Color.argb(51, 0, 0, 0);
		}
		
		// When "source" changes, the subscription to the old session context is dropped before a
		// new one may be added below.
		if (hasChangedOnKey("source", previousParams, params)) {
			if (mReactiveContext != null) {
				removeReactiveContext(mReactiveContext);
				mReactiveContext = null;
			}
		}
		
		if (mParams.get("source") instanceof String) {
			final String source = (String)mParams.get("source");
			// Each run swaps the tracked context and reads "wid.<source>.page" and
			// "wid.<source>.pages"; if either is not a Number, both counts become 0 and no dots
			// are shown.
			SessionContext.SessionContextRunCallback callback = new SessionContext.SessionContextRunCallback() {
				@Override
				public void run(Object object, SessionContext context) {
					if (mReactiveContext != null) {
						removeReactiveContext(mReactiveContext);
					}
					mReactiveContext = context;
					
					Object currentPage = context.get("wid." + source + ".page");
					Object pages = context.get("wid." + source + ".pages");

					if (currentPage instanceof Number && pages instanceof Number) {
						mLocation = ((Number)currentPage).intValue();
						mLength = ((Number)pages).intValue();
					}
					else {
						mLocation = 0;
						mLength = 0;
					}

					DotsWidgetView.this.requestLayout();
				}
			};
			
			addReactiveCallback(callback, mSession);
		}
		else if (mParams.get("source") instanceof Map && ((Map)mParams.get("source")).get("location") instanceof Number && ((Map)mParams.get("source")).get("length") instanceof Number) {
			mLocation = ((Number)((Map)mParams.get("source")).get("location")).intValue();
			mLength = ((Number)((Map)mParams.get("source")).get("length")).intValue();
			
			DotsWidgetView.this.requestLayout();
		}
		else {
			mLocation = 0;
			mLength =   0;
			
			DotsWidgetView.this.requestLayout();
		}
	}
	
	@Override
	public void layoutSubviews(int width, int height) {
		super.layoutSubviews(width, height);
		
		if (mParams == null) {
			return;
		}
		
		Rect bounds = new Rect(0, 0, width, height);
		// The default dot size is the shorter side of the view; a numeric "size" param replaces it
		// unscaled, while "padding" is multiplied by Units.scaleFactor().
		float size = Math.min(bounds.width(), bounds.height());
		
		if (mParams.get("size") instanceof Number) {
			size = ((Number)mParams.get("size")).floatValue();
		}
		size = Math.min(size, size);
		
		float padding = 0;
		if (mParams.get("padding") instanceof Number) {
			padding = ((Number)mParams.get("padding")).floatValue() * Units.scaleFactor();
		}
		
		// Grow or shrink the pool of dot views to match the page count
		int len = Math.max(mDotViews.size(), mLength);
		
		// Each index at or past mLength removes the last pool entry, and each index past the
		// pool's end adds one: a pool of 5 with mLength 3 drops two views, and a pool of 2 with
		// mLength 4 adds two.
		for (int i=0; i<len; i++) {
			if (mLength <= i) {
				DotsView dotsView = (DotsView)mDotViews.get(mDotViews.size() - 1);
				dotsView.release();
				
				mDotViews.remove(mDotViews.size() - 1);
			}
			else if (mDotViews.size() <= i) {
				DotsView dotsView = new DotsView(this.getContext());
				addView(dotsView);
				
				mDotViews.add(dotsView);
			}
		}
		
		Object orientation = mParams.get("orientation");
		if (orientation != null && orientation.equals("vertical")) {
			float startY = Math.round((bounds.height() - (size + padding) * mLength) / 2f);
			
			for (int i=0; i<mLength; i++) {
				DotsView dotsView = (DotsView)mDotViews.get(i);
				
				// Only index mLocation gets the current color, so a location outside 0..mLength-1
				// highlights nothing.
				int color = (i == mLocation) ? mCurrentColor : mOtherColor;
				dotsView.setColor(color);
				
				// Math.round returns an int here, so the centering division truncates.
				dotsView.extended().setX(Math.round(bounds.width() - size) / 2);
				dotsView.extended().setY(Math.round((size + padding) * i + startY));
				dotsView.extended().setWidth( Math.round(size));
				dotsView.extended().setHeight(Math.round(size));
			}
		}
		else {
			// Dots are centered as a block: with width 100, size 10, padding 5 and 3 dots, startX
			// = round(55 / 2) = 28 and the dots sit at x 28, 43 and 58.
			float startX = Math.round((bounds.width() - (size + padding) * mLength) / 2f);
			
			for (int i=0; i<mLength; i++) {
				DotsView dotsView = (DotsView)mDotViews.get(i);
				
				int color = (i == mLocation) ? mCurrentColor : mOtherColor;
				dotsView.setColor(color);
				
				dotsView.extended().setX(Math.round((Math.round(size) + padding) * i + startX));
				dotsView.extended().setY(Math.round((bounds.height() - size) / 2f));
				dotsView.extended().setWidth( Math.round(size));
				dotsView.extended().setHeight(Math.round(size));
			}
		}
	}
	
	//==============================================================================================
	// Private Members
	//==============================================================================================
	
	private int mCurrentColor;
	private int mOtherColor;
	private int mLength;
	private int mLocation;
	/**
	 * Holds DotsView instances, where index i is the i-th dot.
	 */
	private List<Object> mDotViews;
	
	/**
	 * The session context whose reactive callback currently feeds mLocation and mLength; it is
	 * removed when replaced or when "source" changes.
	 */
	private SessionContext mReactiveContext;
}
