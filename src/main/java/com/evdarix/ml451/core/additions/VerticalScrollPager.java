/*
 * Snaps a ScrollView's vertical scroll position to whole pages, where one page is the view height
 * plus the spacing. When the finger lifts, the view snaps to the page under the middle of the
 * viewport. A vertical fling moves one page, and setCurrentPage jumps straight to a page. Every
 * movement goes through the shared Scroller, and mTask applies it to the view one frame at a time,
 * so each new touch or jump first cancels any snap still running. Separately, a background timer
 * samples scrollY every 25 ms and reports scroll start and finish to the listener on the UI thread
 * until stop() cancels it.
 */
package com.evdarix.ml451.core.additions;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.ScrollView;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class VerticalScrollPager extends ScrollPager {
	private ScrollView mScrollView;
	private ViewGroup mContentView;
	private GestureDetector mGestureDetector;
	private Scroller mScroller;
	private Runnable mTask;
	private Timer mTimer;
	/**
	 * Written on the timer thread and read through isScrolling from other threads; volatile makes
	 * each write visible to those readers.
	 */
	private volatile boolean mScrolling = false;

	/**
	 * Sliding window of recent scrollY samples taken by the timer, used to detect when movement
	 * starts and stops.
	 */
	private ArrayList<Float> mYs = new ArrayList<Float>();
	private IScrollListener mListener = null;

	public VerticalScrollPager(ScrollView view, ViewGroup content) {
		this(view, content, false);
	}

	public boolean isScrolling() {
		return this.mScrolling;
	}

	public void setListener(IScrollListener listener) {
		this.mListener = listener;
	}

	public int getCurrentPage() {
		return mCurrPage;
	}

	public void setCurrentPage(int page) {
		// The default page height is the view height plus mSpacing, the same unit that onFling and
		// onTouch use.
		setCurrentPage(page, mScrollView.getHeight() + mSpacing);
	}

	/**
	 * Jumps rather than animates: with a duration of 0, the first computeScrollOffset in mTask
	 * already lands on the final position.
	 */
	public void setCurrentPage(int page, int displayHeight) {
		// Halts any snap in flight and drops its queued frame, so it cannot keep moving the view
		// after the new target is set.
		this.mScroller.forceFinished(true);
		mScrollView.removeCallbacks(mTask);

		int contentTop = mContentView.getPaddingTop();
		int contentBottom = mContentView.getHeight()
				- mContentView.getPaddingBottom();
		int lastPageTop = contentBottom - displayHeight;

		int currScrollY = mScrollView.getScrollY();

		int nextPage = page;
		int nextPageTop = contentTop + (nextPage * displayHeight);

		// The target is clamped to the range from contentTop to lastPageTop. For example, with
		// displayHeight 800, no padding and content height 2400, lastPageTop is 1600, so page 3
		// (top 2400) scrolls only to 1600.
		this.mScroller.startScroll(0, currScrollY, 0,
				Math.max(Math.min(lastPageTop, nextPageTop), contentTop)
						- currScrollY, 0);
		mScrollView.post(mTask);

		// mCurrPage keeps the requested page number even when the scroll target was clamped.
		mCurrPage = page;
		if (mListener != null) {
			mListener.onCurrentPageChange(mCurrPage);
		}
	}

	public VerticalScrollPager(ScrollView view, ViewGroup content, boolean log) {
		mScrollView = view;
		mContentView = content;

		mScroller = new Scroller(mScrollView.getContext(),
				new OvershootInterpolator(0.5f));

		// Polls the scroll position to detect when scrolling starts and stops
		mTimer = new Timer();
		mTimer.schedule(new TimerTask() {

			@Override
			public void run() {
				Thread.currentThread().setName("VerticalScrollPager.TimerTask");
				// Trimming before adding keeps the window at 11 samples, which spans about 250 ms
				// at a 25 ms period.
				if (mYs.size() > 10) {
					mYs.remove(0);
				}

				// The context must be an Activity; once it is finishing, the task cancels itself
				// so sampling stops with the screen.
				if (((Activity) VerticalScrollPager.this.mScrollView.getContext()).isFinishing())
				{
					this.cancel();
				}
				else
				{

					float y = VerticalScrollPager.this.mScrollView.getScrollY();
					VerticalScrollPager.this.mYs.add(Float.valueOf(y));
					int size = VerticalScrollPager.this.mYs.size();

					if (!VerticalScrollPager.this.mScrolling) {
						// Scrolling counts as started as soon as the two newest samples differ,
						// which means movement within one tick.
						if (size >= 2
								&& !VerticalScrollPager.this.mYs.get(size - 1)
										.equals(
												VerticalScrollPager.this.mYs
														.get(size - 2))) {
							VerticalScrollPager.this.mScrolling = true;
							((Activity) VerticalScrollPager.this.mScrollView.getContext()).runOnUiThread(new Runnable() {
								public void run() {
									if (VerticalScrollPager.this.mListener != null) {
										VerticalScrollPager.this.mListener.onScrollStarted();
									}
								}
							});
						}
					} else {
						// Scrolling counts as finished only when every sample in the window is
						// equal, roughly 250 ms without movement.
						if (size >= 2) {
							boolean moved = false;
							float val = VerticalScrollPager.this.mYs.get(0)
									.floatValue();
							for (int i = 1; i < size; i++) {
								if (val != VerticalScrollPager.this.mYs.get(i)
										.floatValue()) {
									moved = true;
									break;
								}
							}
							if (!moved) {
								VerticalScrollPager.this.mScrolling = false;
								((Activity) VerticalScrollPager.this.mScrollView.getContext()).runOnUiThread(new Runnable() {
									public void run() {
										if (VerticalScrollPager.this.mListener != null) {
											VerticalScrollPager.this.mListener.onScrollFinished();
										}
									}
								});
							}
						}
					}
				}
			}
		}, 0, 25);

		mGestureDetector = new GestureDetector(mScrollView.getContext(),
				new ScrollPagerGestureDetector());
		// Each run advances the scroller and applies one frame, then reposts itself until the
		// scroller finishes.
		mTask = new Runnable() {
			public void run() {
				mScroller.computeScrollOffset();

				mScrollView.scrollTo(0, mScroller.getCurrY());

				if (!mScroller.isFinished()) {
					mScrollView.post(this);
				}
			}
		};
	}

	protected class ScrollPagerGestureDetector extends
			GestureDetector.SimpleOnGestureListener {
		/**
		 * The minimum distance is in pixels and the minimum velocity in pixels per second.
		 */
		private static final int SWIPE_MIN_DISTANCE = 5;
		private static final int SWIPE_THRESHOLD_VELOCITY = 300;

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			try {
				int displayHeight = mScrollView.getHeight() + mSpacing;

				int contentTop = mContentView.getPaddingTop();
				int contentBottom = mContentView.getHeight()
						- mContentView.getPaddingBottom();
				int lastPageTop = contentBottom - displayHeight;

				int nextPageTop = contentTop + ((mCurrPage + 1) * displayHeight);
				int prevPageTop = contentTop + ((mCurrPage - 1) * displayHeight);

				int currScrollY = mScrollView.getScrollY();

				// Gestures that move more sideways than vertically are left to other handlers.
				if (Math.abs(e1.getX() - e2.getX()) > Math.abs(e1.getY()
						- e2.getY())) {
					return false;
				}
				
				// A fling forward needs an upward finger movement, and the next page top may be at
				// most half a page beyond lastPageTop. With lastPageTop 1600 and displayHeight
				// 800, next tops up to 2000 are accepted.
				if ((e1.getY() - e2.getY()) > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY && nextPageTop <= lastPageTop + displayHeight / 2) {
					mCurrPage++;
					if (mListener != null) {
						mListener.onCurrentPageChange(mCurrPage);
					}
					mScroller.startScroll(0, currScrollY, 0, Math.max(Math
							.min(lastPageTop, nextPageTop), contentTop)
							- currScrollY, 500);
					mScrollView.post(mTask);
					return true;
				}
				else if ((e2.getY() - e1.getY()) > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY && prevPageTop >= contentTop) {
					mCurrPage--;
					if (mListener != null) {
						mListener.onCurrentPageChange(mCurrPage);
					}
					mScroller.startScroll(0, currScrollY, 0, Math.max(Math
							.min(lastPageTop, prevPageTop), contentTop)
							- currScrollY, 500);
					mScrollView.post(mTask);
					return true;
				}
			} catch (Exception e) {
			}
			return false;
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Every event, ACTION_DOWN included, halts a running snap so the finger takes over at
		// once.
		this.mScroller.forceFinished(true);
		mScrollView.removeCallbacks(mTask);
		// A fling the detector consumed has already started its own one-page scroll.
		if (mGestureDetector.onTouchEvent(event)) {
			return true;
		}

		if (event.getAction() == MotionEvent.ACTION_UP
				|| event.getAction() == MotionEvent.ACTION_CANCEL) {
			int displayHeight = mScrollView.getHeight() + mSpacing;
			// Before layout the height is 0, and this return prevents a division by zero in the
			// page calculation.
			if (displayHeight == 0) {
				return false;
			}

			int contentTop = mContentView.getPaddingTop();
			int contentBottom = mContentView.getHeight()
					- mContentView.getPaddingBottom();
			int lastPageTop = contentBottom - displayHeight;

			// Snap to the page under the middle of the viewport
			int currScrollY = mScrollView.getScrollY();
			int currScrollMiddleY = currScrollY + (displayHeight / 2)
					- contentTop;
			// For example, with scrollY 1000, displayHeight 800 and contentTop 0, the middle is
			// 1400, and 1400 / 800 = 1, so the view snaps to top 800.
			int currPage = currScrollMiddleY / displayHeight;

			int nextPage = currPage;
			int nextPageTop = contentTop + (nextPage * displayHeight);

			if (this.mCurrPage != currPage) {
				this.mCurrPage = currPage;
				if (mListener != null) {
					mListener.onCurrentPageChange(this.mCurrPage);
				}
			} else {
				this.mCurrPage = currPage;
			}

			// The snap uses the same clamp as setCurrentPage, but animates over 500 ms.
			this.mScroller.startScroll(0, currScrollY, 0, Math.max(Math.min(
					lastPageTop, nextPageTop), contentTop)
					- currScrollY, 500);
			mScrollView.post(mTask);
			return true;
		}
		return false;
	}

	@Override
	public void stop() {
		// After stop, onScrollStarted and onScrollFinished are no longer delivered; setting the
		// timer to null makes repeated calls harmless.
		if (this.mTimer != null)
		{
			this.mTimer.cancel();
			this.mTimer = null;
		}
	}

	@Override
	protected void finalize() throws Throwable {
		if (this.mTimer != null)
		{
			this.mTimer.cancel();
			this.mTimer = null;
		}
		super.finalize();
	}
}
