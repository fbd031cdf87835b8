/*
 * WidgetLayoutView hosts a widget tree and keeps it sized to the space it is given. setDataSource
 * may first build a global widget from the "__global@*+*+*" entry. It then queues a task on the
 * main TaskManager that adds the data source's root widget, either right away or when the global
 * widget's on-show callback runs. layoutSubviews reacts to size changes: for the static root only,
 * it updates the activity's orientation and opens a short isResizing window. It also drops any
 * popover, keeps the modal full size and stretches the root widget. Popovers and modals live in
 * the related-objects map under "popover" and "modal", and three observed notifications dismiss
 * them.
 */
package com.evdarix.ml451.core.widget.base;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.widget.FrameLayout;

import com.evdarix.ml451.core.activity.ML451Activity;
import com.evdarix.ml451.core.activity.ML451RootView;
import com.evdarix.ml451.core.additions.NotificationCenter;
import com.evdarix.ml451.core.additions.PopoverView;
import com.evdarix.ml451.core.additions.TaskManager;
import com.evdarix.ml451.core.additions.object.ExtendedView;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.instructions.RunnableInstruction;
import com.evdarix.ml451.core.widget.utilities.ui.ModalView;

import java.util.Collections;
import java.util.List;

/**
 * Root container for a widget tree. The first instance constructed while no root exists becomes
 * the static root returned by getRootLayoutView.
 */
public class WidgetLayoutView extends ExtendedView implements ML451RootView
{
	/**
	 * Set by the first constructor that finds it null; cleared in release only by the instance
	 * that holds it.
	 */
	private static WidgetLayoutView sRootLayoutView = null;

	private WidgetLayoutDataSource mDataSource;
	private WidgetView mWidget;
	private GlobalWidget mGlobalWidget;
	/**
	 * Together with mLastHeight, the last size seen, seeded from the layout params so that a first
	 * layoutSubviews call with the same size is not treated as a change.
	 */
	private int mLastWidth = 0;
	private int mLastHeight = 0;
	/**
	 * Resize windows still open: each root size change adds one and a delayed runnable removes it
	 * 100 ms later.
	 */
	private int mNumberOfRootResizes = 0;
	private ExtendedView mHiddenElementsHolder = null;
	/**
	 * Off-screen focusable view that resetFocus moves focus to.
	 */
	private ExtendedView mDummyFocusHolder = null;
	
	public static WidgetLayoutView getRootLayoutView()
	{
		return sRootLayoutView;
	}

	public WidgetLayoutDataSource getDataSource()
	{
		return mDataSource;
	}

	public WidgetLayoutView(Context context, FrameLayout.LayoutParams layout)
	{
		this(context, layout, true);
	}

	public WidgetLayoutView(Context context, FrameLayout.LayoutParams layout, boolean autoLayout)
	{
		super(context, layout, autoLayout);

		// Later instances do not replace an existing root, so only the root drives orientation and
		// resize tracking in layoutSubviews; once it is released, the next instance becomes the root.
		if(sRootLayoutView == null)
		{
			sRootLayoutView = this;
		}
		
		setBackgroundColor(Color.BLACK);
		setAllowSubChildren(true);

		mLastWidth = layout.width;
		mLastHeight = layout.height;

		mDummyFocusHolder = new ExtendedView(getContext());
		// A 1x1 rect far off screen keeps the view out of sight while it stays in the hierarchy
		// and can still take focus.
		mDummyFocusHolder.extended().setRect(new Rect(-9999, -9999, -9998, -9998));
		mDummyFocusHolder.setFocusableInTouchMode(true);
		addView(mDummyFocusHolder);

		// Each observer is registered with this view as owner and calls the matching dismiss or
		// remove method with animated set to true.
		observeNotification("DashboardDismissPopover", new NotificationCenter.NotificationObserver(this)
		{
			public void run(Object info)
			{
				dismissPopoverIfNeeded(true);
			}
		});

		observeNotification("DashboardDismissModal", new NotificationCenter.NotificationObserver(this)
		{
			public void run(Object info)
			{
				dismissModalIfNeeded(true);
			}
		});

		observeNotification("DashboardRemoveCursor", new NotificationCenter.NotificationObserver(this)
		{
			public void run(Object info)
			{
				removeCursorIfNeeded(true);
			}
		});
	}
	
	public void resetFocus()
	{
		mDummyFocusHolder.requestFocus();
	}

	public void setDataSource(WidgetLayoutDataSource dataSource)
	{
		mDataSource = dataSource;
		
		if (getDataSource().getWidgetLayoutInfos().containsKey("__global@*+*+*"))
		{
			
			// The global widget is computed in an environment built from the data source's, given
			// a 0x0 layout and no extra parameters.
			InstructionsEngineEnvironment env = new InstructionsEngineEnvironment(getDataSource().getEnv());
			env.layout = new FrameLayout.LayoutParams(0, 0);
			mGlobalWidget = (GlobalWidget) ((RunnableInstruction) getDataSource().getWidgetLayoutInfos().get("__global@*+*+*")).getComputedObject(env, Collections.<String, Object> emptyMap());
		}


		// Adding the root widget is deferred: the runnable posts a second task on
		// TaskManager.main(), and that task reads getRootWidget and adds it.
		Runnable r = new Runnable()
		{
			public void run()
			{
				TaskManager.main().add(new Runnable()
				{
					@Override
					public void run()
					{
						mWidget = mDataSource.getRootWidget();
						addView(mWidget);
					}

				}, false);
			}

		};

		// With a global widget, the root widget appears only after the global widget's on-show
		// callback fires; otherwise the task is queued immediately.
		if(mGlobalWidget != null) mGlobalWidget.setOnShow(r);
		else r.run();
	}

	public void layoutSubviews(int width, int height)
	{
		// The block below runs only when the size differs from the last one, but the root widget's
		// size is set on every call.
		if(mLastWidth != width || mLastHeight != height)
		{
			if(sRootLayoutView == this)
			{
				// width <= height counts as portrait, so a square 800x800 area is reported as
				// portrait.
				ML451Activity.getCurrent().setIsPortrait(width <= height ? true : false);

				mNumberOfRootResizes++;
				// Example: two size changes 50 ms apart raise the count to 2; it falls back to 0
				// at 100 ms after the second, so isResizing stays true until then.
				new Handler().postDelayed(new Runnable()
				{
					public void run()
					{
						mNumberOfRootResizes--;
					}

				}, 100);
			}
			
			mLastWidth = width;
			mLastHeight = height;
			
			dismissPopoverIfNeeded(false);

			// The modal is kept covering the whole view by resetting its rect to (0, 0, width,
			// height).
			if(getRelatedObjectsMap().containsKey("modal"))
			{
				((ModalView) getRelatedObjectsMap().get("modal")).extended().setRect(new Rect(0, 0, width, height));
			}
		}

		if(mWidget != null) mWidget.extended().setWidth(width).setHeight(height);
	}

	public void dismissPopoverIfNeeded(boolean animated)
	{
		// The "popover" entry is a list holding the PopoverView at index 0 and its overlay at
		// index 1. Removing the entry after dismissing makes a second call do nothing.
		if(getRelatedObjectsMap().get("popover") != null)
		{
			List<Object> info = (List<Object>) getRelatedObjectsMap().get("popover");
			PopoverView popoverView = (PopoverView) info.get(0);
			ExtendedView overlay = (ExtendedView) info.get(1);
			popoverView.dismiss();
			overlay.release();
			getRelatedObjectsMap().remove("popover");
		}
	}

	public void dismissModalIfNeeded(boolean animated)
	{
		// Removing the entry after dismissing the modal makes repeated notifications harmless.
		if(getRelatedObjectsMap().get("modal") != null)
		{
			ModalView modalView = (ModalView) getRelatedObjectsMap().get("modal");
			modalView.dismiss();
			getRelatedObjectsMap().remove("modal");
		}
	}

	public void removeCursorIfNeeded(boolean animated)
	{

	}

	public boolean isResizing()
	{
		return mNumberOfRootResizes > 0;
	}

	/**
	 * Releases the root widget, the global widget and the data source, in that order, nulling each
	 * one so a second call skips it. The static root slot is freed only if this instance holds it.
	 */
	public boolean release()
	{
		if (mWidget != null)
		{
			mWidget.release();
			mWidget = null;
		}

		if (mGlobalWidget != null)
		{
			mGlobalWidget.release();
			mGlobalWidget = null;
		}

		if (mDataSource != null)
		{
			mDataSource.release();
			mDataSource = null;
		}

		if (sRootLayoutView == this)
		{
			sRootLayoutView = null;
		}

		return super.release();
	}

	@Override
	public ExtendedView getHiddenElementsHolder()
	{
		// Created on first request and parked 1x1 off screen like the focus holder, so later calls
		// return the same view.
		if(mHiddenElementsHolder == null)
		{
			mHiddenElementsHolder = new ExtendedView(getContext());
			mHiddenElementsHolder.extended().setRect(new Rect(-9999, -9999, -9998, -9998));
			addView(mHiddenElementsHolder);
		}
		
		return mHiddenElementsHolder;
	}
}
