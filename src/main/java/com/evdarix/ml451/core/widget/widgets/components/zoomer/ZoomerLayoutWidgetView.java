/*
 * Hosts one sub-widget inside a MultiTouchView so that it can be pinched, dragged and
 * double-tapped to zoom. loadParams builds the zoom view and releases the current child when the
 * source changes. layoutSubviews then builds or reuses a child from the single source item and
 * places it in the zoom view. Each instance is registered in a static, weakly held list so that
 * hasZoomedContent can ask whether any zoomer is zoomed. The end of each zoom is raised to the
 * widget system as a change event that carries the scale.
 */
package com.evdarix.ml451.core.widget.widgets.components.zoomer;

import android.util.Log;
import android.view.ViewGroup;

import com.evdarix.ml451.core.additions.TaskManager;
import com.evdarix.ml451.core.widget.base.SubwidgetLayoutWidgetView;
import com.evdarix.ml451.core.widget.base.WidgetView;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.instructions.RunnableInstruction;
import com.evdarix.ml451.core.widget.widgets.layouts.scroller.ScrollerLayoutWidgetView;
import com.evdarix.ml451.lib.org.arakhne.util.ref.WeakArrayList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

public class ZoomerLayoutWidgetView extends SubwidgetLayoutWidgetView {
	
	/**
	 * Weak references let collected widgets drop out of the list; the list is wrapped for
	 * synchronized access.
	 */
	private static final List<ZoomerLayoutWidgetView> sZoomerWidgets = Collections.synchronizedList(new WeakArrayList<ZoomerLayoutWidgetView>());
	
	/**
	 * Returns true at the first zoomed instance; an instance that is zoomed but off screen is
	 * reset to zoom 1 on the spot and is still counted.
	 */
	static public boolean hasZoomedContent() {
		MultiTouchView zoomer = null;
		boolean hasZoomed = false;
		for (ZoomerLayoutWidgetView widget : sZoomerWidgets) {
			if (widget == null) continue;
			zoomer = widget.mZoomView;
			if (zoomer != null && zoomer.mZoom > 1) {
				if (!zoomer.isVisibleOnScreen()) {
					zoomer.smoothZoomTo(1, 0, 0, false);
				}
                hasZoomed = true;
                break;
			}
		}
		return hasZoomed;
	}

	private MultiTouchView mZoomView;
	private WidgetView mCurrentWidget;
	private WidgetView mPreviousWidget;
	
	private MultiTouchView.MultiTouchListener mListener;
	
	public ZoomerLayoutWidgetView(InstructionsEngineEnvironment environment, RunnableInstruction attributes, RunnableInstruction contents, String widgetName, String widgetId, Integer naturalSize) {
		super(environment, attributes, contents, widgetName, widgetId, naturalSize);
		sZoomerWidgets.add(this);
	}

	@Override
	protected void prepareWidgetParams(Map<String, Object> params) {
		// Wrap a single source into a list
		Object source = params.get("source");
		if (source != null && !(source instanceof List)) {
			List<Object> li = new ArrayList<>();
			li.add(source);
			source = li;
			params.put("source", source);
		}
		
		super.prepareWidgetParams(params);
	}
	
	@Override
	public void bindActionEvent(Map<String, Object> params, Map<String, Object> oldParams) {
		// Do nothing
	}
	
	@Override
	public void loadParams(Map<String, Object> params, Map<String, Object> oldParams) {
		super.loadParams(params, oldParams);
		
		
		// Null old params marks the first load, so the interval task and the action handler are
		// registered only once. Every 100 ms, the enclosing pager is told to wait for child touch
		// events.
		if (oldParams == null) {
			setInterval(new TimerTask() {
				
				@Override
				public void run() {
					MultiTouchView zoomer = mZoomView;
					if (zoomer != null) {
						ScrollerLayoutWidgetView.CustomViewPager viewPager = zoomer.getParentViewPager();
						if (viewPager != null) {
							viewPager.waitForChildTouchEvents(true);
						}
					}
				}
			}, 100);
			
			handleInternalAction("unzoom", new WidgetView.ActionHandler() {
				@Override
				public void run(Map<String, Object> parameters) {
					Log.e("451", "UNZOOM");
					
						// The unzoom action runs the reset on TaskManager.main() and acts only
						// when zoom is above 1.
						TaskManager.main().add(new Runnable() {
							@Override
							public void run() {
								ZoomerLayoutWidgetView widget = (ZoomerLayoutWidgetView) mSelf;
								if (widget != null) {
									MultiTouchView zoomer = widget.mZoomView;
									if (zoomer != null && zoomer.mZoom > 1) {
										zoomer.smoothZoomTo(1, 0, 0, false);
									}
								}
							}
						}, false);
				}
			});
		}
		
		
		if (mZoomView == null) {
			resetScrollView();
		}
		
		// On a source change, the current child is released and kept as the previous child until
		// the next layout.
		if (this.hasChangedOnKey("source", oldParams, params)) {
			// The source data has changed, so the current widget is destroyed
			if (mCurrentWidget != null) {
				mPreviousWidget = mCurrentWidget;
				((WidgetView) mCurrentWidget).release();
				mCurrentWidget = null;
			}
		}
	} 
	
	/**
	 * Removes and releases any existing zoom view and its child, then builds a fresh zoom view.
	 * The listener is created once and reused; only its zoom-end callback acts, raising a change
	 * event with the scale.
	 */
	private void resetScrollView() {
		MultiTouchView zoomer = mZoomView;
		if (zoomer != null) {
			WidgetView widgetView;
			if ((widgetView = mCurrentWidget) != null) {
				widgetView.release();
				mCurrentWidget = null;
			}
			
			if (zoomer.getParent() != null) {
				((ViewGroup) zoomer.getParent()).removeView(zoomer);
				zoomer.release();
			}
			mZoomView = null;
		}

		if (mListener == null) {
			mListener = new MultiTouchView.MultiTouchListener() {
				@Override
				public void onZoomBegin(float zoom, float zoomFocusX, float zoomFocusY) {}

				@Override
				public void onZoom(float zoom, float zoomFocusX, float zoomFocusY) {}

				@Override
				public void onZoomEnd(float zoom, float zoomFocusX, float zoomFocusY) {
					Log.d("451", "zoomEND = "+zoom);
					Map<String, Object> params = new HashMap<String, Object>();
					params.put("scale", zoom);
					triggerWidgetEvent("change", params);
				}

				@Override
				public void onScrollBegin(float scrollX, float scrollY) {}

				@Override
				public void onScroll(float scrollX, float scrollY) {}

				@Override
				public void onScrollEnd(float scrollX, float scrollY) {}
			};
		}
		
		mZoomView = new MultiTouchView(getContext());
		mZoomView.setListner(mListener);
		
		addView(mZoomView);
	}
	
	/**
	 * Number of source items; 0 when the source is absent, of another type, or raises an error.
	 */
	protected int count() {
		try {
			Object source = mParams.get("source");
			if (source != null) {
				if (source instanceof List) {
					return ((List<?>)source).size();
				} else if (source instanceof Map) {
					return ((Map<?,?>)source).size();
				}
			}
		} catch (Exception e) {
			// Do nothing
		}
		
		return 0;
	}
	
	@Override
	public void layoutSubviews(int width, int height) {
		super.layoutSubviews(width, height);
		
		setClipChildren(true);

		int len = count();
		
		// A child exists only when there is exactly one source item. getWidgetAtIndex receives the
		// current child so it can be reused, and a different result replaces and releases the old
		// one.
		if (len == 1) {
			WidgetView widget = getWidgetAtIndex(0, mCurrentWidget, getLayoutParams(), null);
			
			WidgetView widgetView;
			if ((widgetView = mCurrentWidget) != null) {
				if (widgetView != widget) {
					((WidgetView) mCurrentWidget).release();
					mCurrentWidget = null;
				}
			}
			
			mCurrentWidget = widget;
			
			if ((widgetView = mPreviousWidget) != null) {
				((WidgetView) widgetView).release();
				mPreviousWidget = null;
			}
			
			if (mCurrentWidget != null && mCurrentWidget.getParent() != mZoomView) {
				mZoomView.addView(mCurrentWidget);
			}
		} else {
			if (mCurrentWidget != null) { 
				((WidgetView) mCurrentWidget).release();
				mCurrentWidget = null;
			}
			if (mPreviousWidget != null) {
				((WidgetView) mPreviousWidget).release();
				mPreviousWidget = null;
			}
		}
		
		// The zoom view is sized to this layout only when it has a child; MultiTouchView then
		// stretches the child to match.
		if (mCurrentWidget != null) {
			if (mCurrentWidget.getParent() != mZoomView) {
				mZoomView.addView(mCurrentWidget);
			}
			
			mZoomView.extended().setWidth(width);
			mZoomView.extended().setHeight(height);
		}
	}
	
	@Override
	public boolean release() {
		// Unregistering first keeps hasZoomedContent from reaching this widget during teardown.
		sZoomerWidgets.remove(this);

		WidgetView widgetView;
		if ((widgetView = mCurrentWidget) != null) {
			((WidgetView) widgetView).release();
			mCurrentWidget = null;
		}
		
		if ((widgetView = mPreviousWidget) != null) {
			((WidgetView) widgetView).release();
			mPreviousWidget = null;
		}
		
		if (mZoomView != null) {
			mZoomView.release();
			mZoomView = null;
		}
		
		return super.release();
	}
}
