/*
 * Wraps a single child in a pannable, zoomable container driven by raw touch events.
 * dispatchTouchEvent sends one-finger events to tap and drag handling and two-finger events to
 * pinch handling, and both only set a target zoom and focus through smoothZoomTo.
 * applyScaleAndTranslate then bounds the focus so no empty area shows past the content and derives
 * the translation. applyZoomAndTranslate plays a scale-and-translate animation from the last
 * applied state to the new one. While zoom is above 1 the view takes every touch, so children only
 * receive events at zoom 1.
 */
package com.evdarix.ml451.core.widget.widgets.components.zoomer;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

import com.evdarix.ml451.core.additions.Timeout;
import com.evdarix.ml451.core.additions.object.ExtendedView;
import com.evdarix.ml451.core.widget.base.WidgetView;
import com.evdarix.ml451.core.widget.widgets.layouts.scroller.ScrollerLayoutWidgetView;

public class MultiTouchView extends ExtendedView {

    /**
     * Translation in screen pixels applied after scaling; recomputed by applyScaleAndTranslate and
     * used to map taps back to content coordinates.
     */
    private float mTranslateX;
    private float mTranslateY;

    public float getZoom() {
        return mZoom;
    }

    public float getMaxZoom() {
        return maxZoom;
    }

    public void setMaxZoom(float maxZoomVal) {
        // Values below 1 are ignored, so the zoom range [1, maxZoom] is never empty.
        if (maxZoomVal < 1) return;
        maxZoom = maxZoomVal;
    }

    /**
     * Callbacks receiving a zoom level with its focus, or scroll positions; the view holds at most
     * one, set through setListner.
     */
    public static interface MultiTouchListener {
        public void onZoomBegin(float zoom, float zoomFocusX, float zoomFocusY);

        public void onZoom(float zoom, float zoomFocusX, float zoomFocusY);

        public void onZoomEnd(float zoom, float zoomFocusX, float zoomFocusY);

        public void onScrollBegin(float scrollX, float scrollY);

        public void onScroll(float scrollX, float scrollY);

        public void onScrollEnd(float scrollX, float scrollY);
    }

    ;
    MultiTouchListener mlistener;


    /**
     * maxZoom is the upper zoom bound. smoothZoom and smoothmZoomX/Y are the requested zoom and
     * focus in unscaled content coordinates. mZoom is the applied zoom, and mZoomX/Y is an eased
     * copy of the focus.
     */
    float maxZoom = 4.0f;
    float smoothZoom = 1;
    float mZoom = 1;
    float mZoomX;
    float mZoomY;
    float smoothmZoomX;
    float smoothmZoomY;

    /**
     * These flags mark a zoom or pan in progress, so the matching end callback fires once the
     * change is applied.
     */
    private boolean doZoom = false;
    private boolean doScroll = false;

    /**
     * True while a timed animation runs; further apply requests are dropped until it ends.
     */
    private boolean mAnimating = false;

    public void smoothZoomTo(float zoom, float zoomFocusX, float zoomFocusY, boolean animation) {

        // clamp returns max(first, min(second, third)), which bounds the request to [1, maxZoom];
        // with maxZoom 4, a request of 6 becomes 4 and 0.5 becomes 1.
        smoothZoom = clamp(1.0f, zoom, maxZoom);
        smoothmZoomX = zoomFocusX;
        smoothmZoomY = zoomFocusY;


        if (mlistener != null) {
            mlistener.onZoomBegin(smoothZoom, zoomFocusX, zoomFocusY);
        }

        // Taps animate over 200 ms. Drags and pinches call this on every move, so they jump
        // immediately.
        if (animation)
            applyScaleAndTranslate(200);
        else applyScaleAndTranslate(0);
    }

    public MultiTouchListener getListener() {
        return mlistener;
    }

    public void setListner(MultiTouchListener listner) {
        this.mlistener = listner;
    }

    /**
     * Focus multiplied by the current zoom, giving it in zoomed pixel space.
     */
    public float getZoomFocusX() {
        return mZoomX * mZoom;
    }

    public float getZoomFocusY() {
        return mZoomY * mZoom;
    }

    public float getTranslateX() {
        return mTranslateX;
    }

    public float getTranslateY() {
        return mTranslateY;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Once zoomed, the view takes the whole gesture from its children so that drags pan
        // instead of reaching them.
        return mZoom > 1;
    }

    @Override
    public void layoutSubviews(int width, int height) {
        super.layoutSubviews(width, height);
        // The single child always fills this view; zooming is done by animating this view, not by
        // resizing the child.
        if (getChildAt(0) != null) {
            ((ExtendedView) getChildAt(0)).extended().setHeight(height);
            ((ExtendedView) getChildAt(0)).extended().setWidth(width);
        }

    }

    /**
     * Walks up the ancestors to the nearest CustomViewPager; returns null if there is none or if a
     * parent is not a View.
     */
    protected ScrollerLayoutWidgetView.CustomViewPager getParentViewPager() {
        ViewParent parent = this.getParent();
        View v;
        while (parent != null) {
            try {
                v = (View) parent;
            } catch (Throwable e) {
                return null;
            }

            if (v instanceof ScrollerLayoutWidgetView.CustomViewPager) {
                return (ScrollerLayoutWidgetView.CustomViewPager) v;
            }

            parent = v.getParent();
        }

        return null;
    }

    protected void fireOnTouchEventOfViewPagerIfNeeded(MotionEvent event) {
        ScrollerLayoutWidgetView.CustomViewPager pager = getParentViewPager();
        if (pager == null) return;

        // Only an unzoomed, single-finger gesture is forwarded, so the pager can page; exceptions
        // from the pager are swallowed. Otherwise the pager only updates its scroll.
        if (mZoom == 1 && event.getPointerCount() == 1) {
            try {
                pager.onTouchEvent(event);
            } catch (Throwable t) {
            }
        } else {
            pager.computeScroll();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        // Both handlers run before the children see the event, so a CANCEL action they set reaches
        // the children in place of the original action.
        if (ev.getPointerCount() == 1) {
            onSingleTouch(ev);
        }

        if (ev.getPointerCount() == 2) {
            onDoubleTouch(ev);
        }

        // While zoomed, children get nothing and the event counts as handled.
        return mZoom > 1 ? true : super.dispatchTouchEvent(ev);
    }

    /**
     * lastTapTime is the time of the previous tap and is 0 after a double tap. mNumberOfDoubleTap
     * counts double taps so that a pending single click can tell whether one happened.
     */
    private long lastTapTime;
    private int mNumberOfDoubleTap = 0;

    private void onSingleTouch(MotionEvent ev) {
        float x = ev.getX();
        float y = ev.getY();

        // Distance from the press point: under 30 px counts as a tap, and over 30 px starts a pan
        // when zoomed.
        float l = (float) Math.hypot(x - touchStartX, y - touchStartY);


        // Per-event motion is taken before the DOWN case resets the last point; on DOWN the deltas
        // are stale but unused.
        float dx = (x - touchLastX);
        float dy = (y - touchLastY);
        touchLastX = x;
        touchLastY = y;


        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchStartX = (x);
                touchStartY = (y);


                touchLastX = x;
                touchLastY = y;
                isScrolling = false;
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_OUTSIDE:
                // A release near the press point is a tap, and a second tap within 500 ms of the
                // first is a double tap.
                if (l < 30) {
                    if ((System.currentTimeMillis() - lastTapTime) < 500) {
                        WidgetView.sDidJustDoubleTap = true;
                        Timeout.set(new Runnable() {
                            public void run() {
                                WidgetView.sDidJustDoubleTap = false;
                            }
                        }, 2000);
                        mNumberOfDoubleTap++;
                        doZoom = true;
                        float newzoom = 1.0f;
                        // A double tap cycles the zoom: with maxZoom 4, a zoom in [1, 2) goes to
                        // 2, one in [2, 4) goes to 4, and 4 returns to 1. mZoom is set first, so
                        // applyScaleAndTranslate sees no change and skips onZoom.
                        if (smoothZoom >= 1 && smoothZoom < (maxZoom / 2.0f)) {
                            mZoom = newzoom = (maxZoom / 2.0f);
                            smoothZoomTo(newzoom, x, y, true);
                        } else if (smoothZoom >= (maxZoom / 2.0f) && smoothZoom < maxZoom) {
                            mZoom = newzoom = maxZoom;
                            smoothZoomTo(newzoom, x, y, true);
                        } else {
                            mZoom = newzoom = 1f;
                            smoothZoomTo(newzoom, 0, 0, true);
                        }

                        // Resetting the time keeps a third tap from counting as another double
                        // tap; the cancel tells the children to drop the gesture.
                        lastTapTime = 0;
                        ev.setAction(MotionEvent.ACTION_CANCEL);
                    } else {
                        lastTapTime = System.currentTimeMillis();
                        // The counter snapshot lets the delayed runnable skip the click if a
                        // double tap followed within 500 ms.
                        final int numberOfDoubleTap = mNumberOfDoubleTap;
                        final MultiTouchView view = this;
                        final float rawX = ev.getRawX();
                        final float rawY = ev.getRawY();
                        // Dispatch a single click only if no second tap arrived in the meantime
                        Timeout.set(new Runnable() {
                            public void run() {
                                if (mNumberOfDoubleTap == numberOfDoubleTap) {
                                    // Undoes translation and then scale, using the values current
                                    // when the runnable runs; raw 300 with translate -200 at zoom
                                    // 2 gives 250.
                                    float xx = (rawX - mTranslateX) / mZoom;
                                    float yy = (rawY - mTranslateY) / mZoom;
                                    dispatchCustomClickEvent(view, (int) xx, (int) yy);
                                }
                            }
                        }, 500);
                    }
                }

                break;


            case MotionEvent.ACTION_MOVE:
                // Panning starts only when zoomed and moved more than 30 px, and it continues
                // until the next DOWN clears isScrolling.
                if (isScrolling || (smoothZoom > 1.0f && l > 30)) {

                    if (!isScrolling) {
                        isScrolling = true;

                        if (mlistener != null)
                            mlistener.onScrollBegin(x, y);
                        ev.setAction(MotionEvent.ACTION_CANCEL);

                    }


                    // The focus moves against the finger and is divided by zoom, so the content
                    // tracks the finger on screen; at zoom 2, a 20 px drag to the right moves the
                    // focus 10 content px to the left.
                    smoothmZoomX -= (dx / mZoom);
                    smoothmZoomY -= (dy / mZoom);

                    smoothZoomTo(mZoom, smoothmZoomX, smoothmZoomY, false);
                    doScroll = true;
                }
                break;
        }
    }

    private float clamp(float min, float max, float v) {
        return Math.max(min, Math.min(v, max));
    }

    /**
     * lerp moves the fraction v of the way from one value to another.
     */
    private float lerp(float from, float to, float v) {
        return from + (to - from) * v;
    }

    /**
     * bias steps from toward to by at most v, and lands on to when it is already closer than v.
     */
    private float bias(float from, float to, float v) {
        return Math.abs(to - from) >= v ? from + Math.signum(to - from) * v : to;
    }

    public void applyScaleAndTranslate(int duration) {
        // The focus is kept at least half the visible span from each edge; for a width of 1000 at
        // zoom 2, the focus may range from 250 to 750.
        smoothmZoomX = clamp(getWidth() * 0.5f / smoothZoom, smoothmZoomX, getWidth() - getWidth() * 0.5f / smoothZoom);
        smoothmZoomY = clamp(getHeight() * 0.5f / smoothZoom, smoothmZoomY, getHeight() - getHeight() * 0.5f / smoothZoom);

        // mZoomX eases toward the target: going from 0 toward 100, it steps 0.1 and then covers
        // 35% of the rest, ending near 35.07. Only the listener, the getters and the pinch handler
        // use this eased value; the translation uses the target directly.
        mZoomX = lerp(bias(mZoomX, smoothmZoomX, 0.1f), smoothmZoomX, 0.35f);
        mZoomY = lerp(bias(mZoomY, smoothmZoomY, 0.1f), smoothmZoomY, 0.35f);

        if (mZoom != smoothZoom && mlistener != null) {
            mlistener.onZoom(mZoom, mZoomX, mZoomY);
        }

        mZoom = smoothZoom;

        mTranslateX = -clamp(getWidth() * 0.5f / smoothZoom, smoothmZoomX, getWidth() - getWidth() * 0.5f / smoothZoom);
        mTranslateY = -clamp(getHeight() * 0.5f / smoothZoom, smoothmZoomY, getHeight() - getHeight() * 0.5f / smoothZoom);

        // Puts the focus at the view centre after scaling: in a 1000 px view at zoom 2, focus 250
        // gives -500 + 500 = 0, and focus 750 gives -1000.
        mTranslateX = (float) (mTranslateX * smoothZoom + getWidth() * 0.5);
        mTranslateY = (float) (mTranslateY * smoothZoom + getHeight() * 0.5);


        // Read before the call because the call may start an animation and set mAnimating. If an
        // animation was already running, the request is dropped and the last applied state stays
        // as the start of the next animation.
        boolean dropped = mAnimating;
        applyZoomAndTranslate(mZoom, (int) mTranslateX, (int) mTranslateY, duration);

        if (!dropped) {
            mLastZoom = mZoom;
            mLastTranslateX = mTranslateX;
            mLastTranslateY = mTranslateY;
        }

    }

    /**
     * Content rectangle currently on screen, from the last applied translation; translate -1000 at
     * zoom 2 in a 1000 px view gives left 500 and right 1000.
     */
    public Rect getVisibleRect() {
        int x = (int) (Math.abs(mLastTranslateX) / mZoom);
        int y = (int) (Math.abs(mLastTranslateY) / mZoom);
        int right = x + (int) (getWidth() / mZoom);
        int bottom = y + (int) (getHeight() / mZoom);

        return new Rect(x, y, right, bottom);
    }


    protected void applyZoomAndTranslate(final float zoom, final int translationX, final int translationY, final int duration) {
        // Animates from mLastZoom and mLastTranslateX/Y to the mZoom and mTranslateX/Y fields. The
        // scale pivots at the top-left so that the translation alone positions the content.
        synchronized (this) {
            if (mAnimating) return;
            if (duration > 0) {
                mAnimating = true;
            }
            ScaleAnimation sAnim = new ScaleAnimation(mLastZoom, mZoom, mLastZoom, mZoom, 0, 0);

            TranslateAnimation tAnim = new TranslateAnimation(Animation.ABSOLUTE, mLastTranslateX,
                    Animation.ABSOLUTE, mTranslateX,
                    Animation.ABSOLUTE, mLastTranslateY,
                    Animation.ABSOLUTE, mTranslateY);
            sAnim.setDuration(duration);
            tAnim.setDuration(duration);

            AnimationSet set = new AnimationSet(true);

            // Timed animations report the end of a zoom only when they finish.
            if (duration > 0) {
                set.setInterpolator(new AccelerateDecelerateInterpolator());
                set.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        mAnimating = false;


                        if (doZoom) {
                            doZoom = false;
                            if (mlistener != null) {
                                mlistener.onZoomEnd(mZoom, mZoomX, mZoomY);
                            }
                        }


                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
            } else {
                // Immediate steps report the end of a pure zoom or a pure pan at once, then clear
                // both flags.
                if (doZoom && !doScroll && mlistener != null) {
                    mlistener.onZoomEnd(mZoom, mZoomX, mZoomY);
                }

                if (doScroll && !doZoom && mlistener != null) {
                    mlistener.onScrollEnd(mTranslateX, mTranslateY);
                }

                doZoom = false;
                doScroll = false;


            }
            set.setDuration(duration);


            set.addAnimation(sAnim);
            set.addAnimation(tAnim);

            // Keeps the final scale and translation shown after the animation, since the animation
            // does not change the view's own properties.
            set.setFillAfter(true);


            startAnimation(set);
        }
    }

    private float mLastZoom = 1;
    private float mLastTranslateX = 0;
    private float mLastTranslateY = 0;


    private float touchStartX;
    private float touchStartY;

    private float touchLastX;
    private float touchLastY;

    /**
     * isScrolling holds a pan across MOVE events; startd and isPinching do the same for two-finger
     * gestures.
     */
    private boolean isScrolling;

    private float startd;
    private boolean isPinching;

    /**
     * Previous finger positions and spread, updated on every two-finger event, so deltas cover a
     * single step.
     */
    private float lastdx1;
    private float lastdy1;
    private float lastdx2;
    private float lastdy2;
    private float lastd;

    private void onDoubleTouch(MotionEvent ev) {

        float x1 = ev.getX(0);
        float dx1 = (x1 - lastdx1);
        lastdx1 = (x1);

        float y1 = ev.getY(0);
        float dy1 = (y1 - lastdy1);
        lastdy1 = (y1);


        float x2 = ev.getX(1);
        float dx2 = (x2 - lastdx2);
        lastdx2 = (x2);


        float y2 = ev.getY(1);
        float dy2 = (y2 - lastdy2);
        lastdy2 = (y2);

        float d = (float) Math.hypot(x2 - x1, y2 - y1);
        float dd = d - lastd;
        lastd = d;
        // Change in spread since the second finger went down.
        float ld = Math.abs(d - startd);


        float angle = (float) Math.atan2(y2 - y1, x2 - x1);


        switch (ev.getActionMasked()) {

            case MotionEvent.ACTION_POINTER_DOWN:
                // Records the starting spread so that wobbles under 30 px do not zoom.
                startd = d;
                isPinching = false;
                break;

            case MotionEvent.ACTION_MOVE:

                if (isPinching || ld > 30) {
                    isPinching = true;
                    doZoom = true;

                    // The mean movement of the two fingers pans the focus, as a one-finger drag
                    // does.
                    float scaleX = 0.5f * (dx1 + dx2);
                    float scaleY = 0.5f * (dy1 + dy2);

                    // Zoom scales by the ratio of the new spread to the previous one; zoom 1.5
                    // with the spread going from 100 to 120 gives 1.8, then smoothZoomTo bounds
                    // it.
                    smoothZoomTo(Math.max(1, (mZoom * d) / (d - dd)), mZoomX - scaleX / mZoom, mZoomY - scaleY / mZoom, false);


                }
                break;

            default:
                // Any other action, such as a finger lifting, ends the pinch.
                isPinching = false;
                break;
        }

    }

    public MultiTouchView(Context context) {
        super(context);
    }

}
