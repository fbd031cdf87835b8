/*
 * Wraps a ViewPager that is created on the first loadParams call and kept for later ones. When the
 * "source" parameter changes, the old pages are released, mPages is refilled with one null slot
 * per item, and a new PagesAdapter is installed at the kept item. The adapter builds each page
 * lazily through getWidgetAtIndex and caches it in mPages. layoutSubviews supplies the size given
 * to pages built afterwards, and release frees every cached page.
 */
package com.evdarix.ml451.core.widget.widgets.layouts.scroller;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.evdarix.ml451.core.widget.base.SubwidgetLayoutWidgetView;
import com.evdarix.ml451.core.widget.base.WidgetView;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.instructions.RunnableInstruction;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Pages horizontally through the widgets of its "source", one per page, starting at "start" or at
 * the page last kept in the session. Each page change raises "change" and, for a widget with a
 * "wid", writes wid.<wid>.item/page/items/pages (which DotsWidgetView reads).
 */
public class ScrollerLayoutWidgetView extends SubwidgetLayoutWidgetView {

	/**
	 * While a child such as a zoomer asks for touch events, the pager leaves them to it, and the
	 * child hands the pager the ones it may page with.
	 */
	public static class CustomViewPager extends ViewPager {
		/**
		 * Read on every intercept; while true the pager never takes a gesture from its children.
		 */
		private boolean mWaitForChildTouchEvents = false;

		public CustomViewPager(Context context) {
			super(context);
		}

		public void waitForChildTouchEvents(boolean wait) {
			mWaitForChildTouchEvents = wait;
		}

		@Override
		public boolean onInterceptTouchEvent(MotionEvent event) {
			return !mWaitForChildTouchEvents && super.onInterceptTouchEvent(event);
		}
	}

	private CustomViewPager mPager;
	/**
	 * One slot per source item, null until the adapter first builds that page.
	 */
	private List<WidgetView> mPages = new ArrayList<WidgetView>();
	/**
	 * Passed to each page the adapter builds; 0 by 0 until the first layoutSubviews.
	 */
	private FrameLayout.LayoutParams mPageLayout = new FrameLayout.LayoutParams(0, 0);

	public ScrollerLayoutWidgetView(InstructionsEngineEnvironment env, RunnableInstruction variablesInstruction, RunnableInstruction contentInstruction, String name, String computedName, Integer parentContextNumber) {
		super(env, variablesInstruction, contentInstruction, name, computedName, parentContextNumber);
	}

	@Override
	public void loadParams(Map<String, Object> params, Map<String, Object> previousParams) {
		super.loadParams(params, previousParams);

		if (mPager == null) {
			mPager = new CustomViewPager(getContext());
			mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
				@Override
				public void onPageSelected(int position) {
					setItemAndPageIndex(position, getPageIndexFromItemIndex(position));
				}
			});
			addView(mPager);
		}

		// Changes to other parameters keep the current pages and adapter.
		if (hasChangedOnKey("source", previousParams, params)) {
			releasePages();
			// Filled with nulls so that the adapter's getCount matches size() and set(position)
			// has a slot to write.
			for (int i = 0; i < size(); i++) {
				mPages.add(null);
			}

			// Clamps the kept item to the last page: item 7 with 5 items gives min(7, 4) = 4, and
			// with no items the bound is 0.
			int item = Math.min(getItemIndex(), Math.max(0, size() - 1));
			mPager.setAdapter(new PagesAdapter());
			mPager.setCurrentItem(item, false);
			setItemAndPageIndex(item, getPageIndexFromItemIndex(item));
		}
	}

	@Override
	protected int getPageCount() {
		return size();
	}

	@Override
	public void layoutSubviews(int width, int height) {
		super.layoutSubviews(width, height);

		// Only pages built after this call receive the new size object.
		mPageLayout = new FrameLayout.LayoutParams(width, height);
	}

	private void releasePages() {
		for (WidgetView page : mPages) {
			if (page != null) {
				page.release();
			}
		}
		mPages.clear();
	}

	@Override
	public boolean release() {
		boolean result = super.release();

		releasePages();

		return result;
	}

	private class PagesAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return mPages.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			WidgetView page = getWidgetAtIndex(position, mPages.get(position), mPageLayout, null);
			mPages.set(position, page);

			View view = (page != null) ? page : new View(getContext());
			// A cached page that is still attached is not added again, since a View can have only
			// one parent.
			if (view.getParent() == null) {
				container.addView(view);
			}

			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Detaches the view only; the widget stays in mPages and is reused by the next
			// instantiateItem.
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}
}
