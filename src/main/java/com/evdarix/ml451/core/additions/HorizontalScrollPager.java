/*
 * Turns a HorizontalScrollView into a pager whose pages are the view's width plus mSpacing wide,
 * counted from the content's left padding. A background Timer samples scrollX every 25 ms and
 * reports scroll start and end to the IScrollListener on the UI thread. onTouch cancels any
 * running snap and passes events to a GestureDetector. A fling moves one page; otherwise lifting
 * the finger snaps to the page under the viewport's middle. Each snap is driven by mTask, which
 * steps a Scroller and reposts itself until it finishes, and the view's context must be an
 * Activity.
 */
package com.evdarix.ml451.core.additions;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.HorizontalScrollView;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class HorizontalScrollPager extends ScrollPager
{
    private Timer mTimer;
    /**
     * Written by the timer thread and read from other threads through isScrolling, hence volatile.
     */
    private volatile boolean mScrolling = false;
    /**
     * Sliding window of sampled scrollX values, filled by the timer thread; trimming before each
     * add caps it at 11 samples.
     */
    private ArrayList<Float> mXs = new ArrayList<Float>();

    private HorizontalScrollView mScrollView;
    private ViewGroup mContentView;
    private GestureDetector mGestureDetector;
    private Scroller mScroller;
    /**
     * One animation frame, posted to the view's message queue so it runs on the UI thread.
     */
    private Runnable mTask;

    private IScrollListener mListener = null;

    public HorizontalScrollPager(HorizontalScrollView scrollView, ViewGroup contentView)
    {
        this(scrollView, contentView, false);
    }

    public HorizontalScrollPager(HorizontalScrollView scrollView, final ViewGroup contentView, boolean log)
    {
        mScrollView = scrollView;
        mContentView = contentView;

        // Tension 0.5 lets a snap overshoot its target slightly before settling back.
        mScroller = new Scroller(mScrollView.getContext(), new OvershootInterpolator(0.5f));

        mTimer = new Timer();

        // Samples the scroll position every 25 ms to detect scroll start and end
        mTimer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                Thread.currentThread().setName("HorizontalScrollPager.TimerTask");

                // keep at most the last 10 samples
                if (mXs.size() > 10)
                {
                    mXs.remove(0);
                }

                // Once the Activity is finishing, only this task is cancelled; the Timer itself is
                // released by stop().
                if (((Activity) mScrollView.getContext()).isFinishing())
                {
                    cancel();
                }
                else
                {
                    float x = mScrollView.getScrollX();
                    mXs.add(x);

                    int size = mXs.size();

                    if (!mScrolling)
                    {
                        // Starts when two consecutive samples differ. Listener callbacks are posted
                        // to the UI thread.
                        if (size >= 2 && !(mXs.get(size - 1).equals(mXs.get(size - 2))))
                        {
                            mScrolling = true;

                            ((Activity) mScrollView.getContext()).runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    if (mListener != null)
                                    {
                                        mListener.onScrollStarted();
                                    }
                                }
                            });
                        }
                    }
                    else
                    {
                        // Scrolling ends only when every sample in the window equals the first;
                        // with a full window of 11 samples 25 ms apart, that means about 250 ms
                        // without movement.
                        if (size >= 2)
                        {
                            boolean hasChanged = false;

                            float v = mXs.get(0);

                            for (int i = 1; i < size; i++)
                            {
                                if (v != mXs.get(i))
                                {
                                    hasChanged = true;
                                    break;
                                }
                            }

                            if (!hasChanged)
                            {
                                mScrolling = false;

                                ((Activity) mScrollView.getContext()).runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        if (mListener != null)
                                        {
                                            mListener.onScrollFinished();
                                        }
                                    }
                                });
                            }
                        }
                    }
                }
            }

        }, 0, 25);

        mGestureDetector = new GestureDetector(mScrollView.getContext(), new ScrollPagerGestureDetector());
        mTask = new Runnable()
        {
            @Override
            public void run()
            {
                // computeScrollOffset advances the Scroller to the current time, the position is
                // applied, and the task reposts itself for the next frame until the Scroller
                // reports finished.
                mScroller.computeScrollOffset();
                mScrollView.scrollTo(mScroller.getCurrX(), 0);

                if (!mScroller.isFinished())
                {
                    mScrollView.post(this);
                }
            }
        };
    }

    public boolean isScrolling()
    {
        return mScrolling;
    }

    public void setListener(IScrollListener listener)
    {
        mListener = listener;
    }

    public int getCurrentPage()
    {
        return mCurrPage;
    }

    public void setCurrentPage(int page)
    {
        setCurrentPage(page, mScrollView.getWidth() + mSpacing);
    }

    /**
     * Jumps straight to a page: the Scroller runs with zero duration, yet the move still happens
     * through mTask on the UI thread. With 1000 px of content, no padding and 300 px pages,
     * lastPageLeft is 700, so page 3 (900) lands at 700. mCurrPage stores the requested page as
     * given, and the listener is told even if the page is unchanged.
     */
    public void setCurrentPage(int page, int displayWidth)
    {
        // Stops any running snap and drops its queued frame so an earlier animation does not keep
        // moving the view.
        mScroller.forceFinished(true);
        mScrollView.removeCallbacks(mTask);

        int contentLeft = mContentView.getPaddingLeft();
        int contentRight = (mContentView.getWidth() - mContentView.getPaddingRight());
        int lastPageLeft = contentRight - displayWidth;

        int currScrollX = mScrollView.getScrollX();

        int nextPageLeft = contentLeft + (page * displayWidth);
        // Math.max is applied last, so when the content is narrower than one page the target falls
        // back to contentLeft.
        mScroller.startScroll(currScrollX, 0, Math.max(Math.min(lastPageLeft, nextPageLeft), contentLeft) - currScrollX, 0, 0);

        mScrollView.post(mTask);

        mCurrPage = page;
        if (mListener != null)
        {
            mListener.onCurrentPageChange(mCurrPage);
        }
    }

    /**
     * Each event first cancels any running snap so the finger takes over. If the GestureDetector
     * does not consume it and the finger is lifted or the gesture cancelled, the view snaps to the
     * nearest page; true means a fling or snap handled the event.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        boolean processed = false;

        mScroller.forceFinished(true);
        mScrollView.removeCallbacks(mTask);

        if (mGestureDetector.onTouchEvent(event))
        {
            processed = true;
        }
        else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
        {
            int displayWidth = mScrollView.getWidth() + mSpacing;
            // Guards the division below, since view width plus spacing can be zero before layout.
            if (displayWidth != 0)
            {
                int contentLeft = mContentView.getPaddingLeft();
                int contentRight = (mContentView.getWidth() - mContentView.getPaddingRight());
                int lastPageLeft = contentRight - displayWidth;

                // snap to the page whose area contains the middle of the viewport
                int currScrollX = mScrollView.getScrollX();
                // Example: with 300 px pages and no padding, scrollX 440 gives a middle of 590 and
                // page 1 (left 300), while scrollX 460 gives 610 and page 2 (left 600).
                int currScrollMiddleX = (displayWidth / 2) + currScrollX - contentLeft;
                int currPage = (currScrollMiddleX / displayWidth);

                int nextPageLeft = contentLeft + (currPage * displayWidth);

                if (mCurrPage != currPage)
                {
                    mCurrPage = currPage;
                    if (mListener != null)
                    {
                        mListener.onCurrentPageChange(mCurrPage);
                    }
                }
                else
                {
                    mCurrPage = currPage;
                }

                // 500 ms snap from the current position to the clamped page edge.
                mScroller.startScroll(currScrollX, 0, Math.max(Math.min(lastPageLeft, nextPageLeft), contentLeft) - currScrollX, 0, 500);
                mScrollView.post(mTask);

                processed = true;
            }
        }

        return processed;
    }

    /**
     * Cancels the sampling timer, and a second call does nothing; after this isScrolling no longer
     * changes.
     */
    @Override
    public void stop()
    {
        if (mTimer != null)
        {
            mTimer.cancel();
            mTimer = null;
        }
    }

    /**
     * Cancels the timer when the object is collected if stop() was never called.
     */
    @Override
    protected void finalize() throws Throwable
    {
        if (mTimer != null)
        {
            mTimer.cancel();
            mTimer = null;
        }

        super.finalize();
    }

    /**
     * Turns flings into single-page moves, updating the same mCurrPage that onTouch and
     * setCurrentPage write.
     */
    protected class ScrollPagerGestureDetector extends GestureDetector.SimpleOnGestureListener
    {
        /**
         * Minimum horizontal travel in pixels and minimum horizontal speed in pixels per second
         * for a fling to turn the page.
         */
        private static final int SWIPE_MIN_DISTANCE = 5;
        private static final int SWIPE_THRESHOLD_VELOCITY = 300;

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
        {
            try
            {
                int displayWidth = mScrollView.getWidth() + mSpacing;

                int contentLeft = mContentView.getPaddingLeft();
                int contentRight = (mContentView.getWidth() - mContentView.getPaddingRight());
                int lastPageLeft = (contentRight - displayWidth);

                int nextPageLeft = contentLeft + ((mCurrPage + 1) * displayWidth);
                int prevPageLeft = contentLeft + ((mCurrPage - 1) * displayWidth);


                int currScrollX = mScrollView.getScrollX();

                // Flings that travel further vertically than horizontally are left unhandled.
                if (Math.abs(e1.getX() - e2.getX()) < Math.abs(e1.getY() - e2.getY()))
                {
                    return false;
                }

                // Forward needs the finger moving left, and the next edge may be at most half a
                // page past lastPageLeft. With 1100 px of content and 300 px pages, lastPageLeft
                // is 800 and the limit 950, so page 3 (900) is accepted and clamped to 800. With
                // 1000 px, the limit is 850 and 900 is refused.
                if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY && nextPageLeft <= lastPageLeft + (displayWidth / 2))
                {
                    mCurrPage++;
                    if (mListener != null)
                    {
                        mListener.onCurrentPageChange(mCurrPage);
                    }

                    mScroller.startScroll(currScrollX, 0, Math.max(Math.min(lastPageLeft, nextPageLeft), contentLeft) - currScrollX, 0, 500);
                    mScrollView.post(mTask);

                    return true;

                }
                else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY && prevPageLeft >= contentLeft)
                {
                    // Backward needs the finger moving right and a previous edge not before
                    // contentLeft, so a backward fling from page 0 is refused.
                    mCurrPage--;
                    if (mListener != null)
                    {
                        mListener.onCurrentPageChange(mCurrPage);
                    }

                    mScroller.startScroll(currScrollX, 0, Math.max(Math.min(lastPageLeft, prevPageLeft), contentLeft) - currScrollX, 0, 500);
                    mScrollView.post(mTask);
                    
                    return true;

                }

                // A refused fling returns false, so onTouch treats the ACTION_UP as a plain
                // release and snaps instead.
                return false;
            }
            catch (Exception e)
            {
                // Any exception also leaves the fling unhandled, falling back to the snap.
                return false;
            }
        }
    }
}
