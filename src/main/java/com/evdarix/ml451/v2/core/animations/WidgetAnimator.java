/*
 * Static helpers that run fade and slide animations on a Widget's view. performAnimation maps an
 * AnimationType to fadeIn, fadeOut, slideToTop or slideFromTop, and the shorter overloads default
 * to 400 ms. Fades are ValueAnimators that drive alpha from its current value. They are tracked
 * per view in a weak map, so starting a new fade cancels the one already running. Slides are view
 * TranslateAnimations sized to the height of the current activity's content view, and their
 * callbacks are passed on to an Animator listener.
 */
package com.evdarix.ml451.v2.core.animations;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.evdarix.ml451.v2.Bridge;
import com.evdarix.ml451.v2.core.constants.AnimationType;
import com.evdarix.ml451.v2.core.debug.Log;
import com.evdarix.ml451.v2.core.interfaces.Widget;

import java.util.WeakHashMap;

public class WidgetAnimator {
    public static final boolean DEBUG = true;
    public static final String TAG = "451/WidgetAnimator";

    /**
     * Weak keys let a detached view be collected, and each view has at most one fade recorded
     * here.
     */
    private static final WeakHashMap<View, ValueAnimator> sFadeAnimators = new WeakHashMap<>();

    /**
     * Only static methods are used, so no instance is ever made.
     */
    private WidgetAnimator() {

    }

    /*** Widget Animations ***/
    public static void performAnimation(final AnimationType pAnimation, final Widget pWidget) {
        performAnimation(pAnimation, 400L, pWidget, null);
    }

    public static void performAnimation(final AnimationType pAnimation, final Widget pWidget, Animator.AnimatorListener pListener) {
        performAnimation(pAnimation, 400L, pWidget, pListener);
    }

    public static void performAnimation(final AnimationType pAnimation, final long pDuration, final Widget pWidget) {
        performAnimation(pAnimation, pDuration, pWidget, null);
    }

    /**
     * Types other than these four do nothing, and the listener is never called.
     */
    public static void performAnimation(final AnimationType pAnimation, final long pDuration, final Widget pWidget, final Animator.AnimatorListener pListener) {
        switch (pAnimation) {
            case FADE_IN:
                fadeIn(pWidget, pDuration, pListener);
                break;
            case FADE_OUT:
                fadeOut(pWidget, pDuration, pListener);
                break;
            case SLIDE_TO_TOP:
                slideToTop(pWidget, pDuration, pListener);
                break;
            case SLIDE_FROM_TOP:
                slideFromTop(pWidget, pDuration, pListener);
                break;
            default:
                break;
        }
    }

    public static void fadeIn(final Widget pWidget) {
        fadeIn(pWidget, 400L, null);
    }

    public static void fadeIn(final Widget pWidget, Animator.AnimatorListener pListener) {
        fadeIn(pWidget, 400L, pListener);
    }

    public static void fadeIn(final Widget pWidget, final long pDuration, Animator.AnimatorListener pListener) {

        // A missing widget or view is logged and the method returns without calling the listener.
        if (pWidget == null){
            Log.e(TAG, "Cannot fade in view of null widget " + pWidget);
            return;
        }

        final View view = pWidget.getView();

        if (view == null){
            Log.e(TAG, "Cannot fade in null view of widget " + pWidget);
            return;
        }

        // Starts from the current alpha, so a view at 0.4 goes from 0.4 to 1.0 over the full
        // duration, not a shorter one.
        ValueAnimator va = ValueAnimator.ofFloat(view.getAlpha(), 1.0f);

        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator va) {
                float factor = (float) va.getAnimatedValue();
                view.setAlpha(factor);
            }
        });
        va.setDuration(pDuration);
        if (pListener != null) {
            va.addListener(pListener);
        }
        // Registers and starts the fade, cancelling any fade already running on this view.
        startFade(view, va);
    }

    public static void fadeOut(final Widget pWidget) {
        fadeOut(pWidget, 400L, null);
    }

    public static void fadeOut(final Widget pWidget, Animator.AnimatorListener pListener) {
        fadeOut(pWidget, 400L, pListener);
    }

    public static void fadeOut(final Widget pWidget, final long pDuration, Animator.AnimatorListener pListener) {
        if (pWidget == null) {
            Log.e(TAG, "Cannot fade out view of null widget " + pWidget);
            return;
        }

        final View view = pWidget.getView();

        if (view == null){
            Log.e(TAG, "Cannot fade out null view of widget " + pWidget);
            return;
        }

        // Mirrors fadeIn, ending at full transparency; the view stays visible to layout and touch
        // while transparent.
        ValueAnimator va = ValueAnimator.ofFloat(view.getAlpha(), 0.0f);

        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator va) {
                float factor = (float) va.getAnimatedValue();
                view.setAlpha(factor);
            }
        });
        va.setDuration(pDuration);
        if (pListener != null) {
            va.addListener(pListener);
        }
        startFade(view, va);
    }

    private static void startFade(final View pView, final ValueAnimator pAnimator) {
        // Cancelling the old fade makes it report cancel and then end to its own listeners,
        // including the caller's listener for that fade.
        ValueAnimator running = sFadeAnimators.get(pView);
        if (running != null) {
            running.cancel();
        }
        sFadeAnimators.put(pView, pAnimator);
        pAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // This identity check stops an animator that ends after being replaced from
                // removing its successor's entry.
                if (sFadeAnimators.get(pView) == animation) {
                    sFadeAnimators.remove(pView);
                }
            }
        });
        pAnimator.start();
    }

    public static void slideFromTop(final Widget pWidget, final long pDuration, Animator.AnimatorListener pListener) {
        if (pWidget == null) {
            Log.e(TAG, "Cannot fade in view of null widget " + pWidget);
            return;
        }

        final View view = pWidget.getView();

        if (view == null){
            Log.e(TAG, "Cannot fade in null view of widget " + pWidget);
            return;
        }

        View root = getRootView(view);

        // Starts one content-view height above and slides down to the layout position. For
        // example, with a content view 1920 high it moves from -1920 to 0.
        TranslateAnimation slideDown = new TranslateAnimation(
                Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, -root.getMeasuredHeight(),
                Animation.ABSOLUTE, 0);

        slideDown.setInterpolator(new AccelerateDecelerateInterpolator());
        slideDown.setDuration(pDuration);
        if (pListener != null) {
            // Passes view-animation callbacks on to the Animator listener. The animator argument
            // is always null, so listeners must not use it.
            slideDown.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    pListener.onAnimationStart(null);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    pListener.onAnimationEnd(null);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    pListener.onAnimationRepeat(null);
                }
            });
        }

        view.startAnimation(slideDown);
    }

    public static void slideToTop(final Widget pWidget, final long pDuration, Animator.AnimatorListener pListener) {
        if (pWidget == null) {
            Log.e(TAG, "Cannot fade in view of null widget " + pWidget);
            return;
        }

        final View view = pWidget.getView();

        if (view == null){
            Log.e(TAG, "Cannot fade in null view of widget " + pWidget);
            return;
        }

        View root = getRootView(view);

        TranslateAnimation slideDown = new TranslateAnimation(
                Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, -root.getMeasuredHeight());

        slideDown.setInterpolator(new AccelerateDecelerateInterpolator());
        // Fill-after keeps the view drawn at its final offset above the content area after the
        // animation ends, while its layout position does not change.
        slideDown.setFillAfter(true);
        slideDown.setDuration(pDuration);
        if (pListener != null) {
            slideDown.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    pListener.onAnimationStart(null);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    pListener.onAnimationEnd(null);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    pListener.onAnimationRepeat(null);
                }
            });
        }

        view.startAnimation(slideDown);
    }

    /**
     * The result comes from the current activity held by Bridge, not from pView, and needs that
     * activity to be set.
     */
    private static View getRootView(View pView) {
        Bridge bridge = Bridge.getInstance();
        return bridge.getCurrentActivity().getWindow().getDecorView().findViewById(android.R.id.content);
    }
}
