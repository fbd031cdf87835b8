/*
 * Shows a widget as a modal layer on top of the content frame of Bridge's current activity, then
 * closes it with an animation. The constructor attaches the modal first and adds a coloured
 * background that fades in over 500 ms and absorbs touches. It then adds the widget's view above
 * the background and runs the in animation, reporting success to the callback once when that
 * animation ends or is cancelled. close fades the background out and runs the out animation,
 * detaching the modal when that ends. Clearing mWidget turns any later close into a no-op.
 */
package com.evdarix.ml451.v2.core.containers;

import android.animation.Animator;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.evdarix.ml451.v2.Bridge;
import com.evdarix.ml451.v2.core.animations.WidgetAnimator;
import com.evdarix.ml451.v2.core.constants.AnimationType;
import com.evdarix.ml451.v2.core.interfaces.Closable;
import com.evdarix.ml451.v2.core.interfaces.SuccessErrorCallback;
import com.evdarix.ml451.v2.core.interfaces.Widget;

import java.util.Collections;

public class WidgetModalView extends FrameLayout implements Closable {

    private Widget mWidget;
    private AnimationType mOutAnimation;
    private View mBackgroundView;

    public WidgetModalView(Context context, final Widget widget, AnimationType inAnimation, final AnimationType outAnimation, int backgroundColor, final SuccessErrorCallback callback) {
        super(context);

        mWidget = widget;
        mOutAnimation = outAnimation;

        // android.R.id.content is the frame that holds the activity's own content view, so the
        // modal covers that content.
        final ViewGroup rootView = (ViewGroup) Bridge.getInstance().getCurrentActivity().getWindow().getDecorView().findViewById(android.R.id.content);

        this.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Added as the last child, the modal is drawn above the views already in the content
        // frame.
        rootView.addView(this);

        mBackgroundView = new View(this.getContext());
        mBackgroundView.setBackgroundColor(backgroundColor);
        // Swallow touches so the content below the modal stays unreachable
        mBackgroundView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });
        // The background is added before the widget view, so the widget draws on top of it.
        addView(mBackgroundView);
        // Alpha starts at 0 so the animation fades from transparent up to the given colour over
        // 500 ms.
        mBackgroundView.setAlpha(0);
        mBackgroundView.animate().alpha(1).setDuration(500).start();

        widget.createViewIfNeeded();
        View widgetView = widget.getView();
        widgetView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addView(widgetView);
        Bridge.getInstance().markAsRootView(widgetView);
        WidgetAnimator.performAnimation(inAnimation, 500, widget, new Animator.AnimatorListener() {
            // An Android Animator reports end after cancel, so this flag keeps callback.onSuccess
            // to a single call.
            private boolean mAnswered;

            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                if (mAnswered) {
                    return;
                }
                mAnswered = true;
                callback.onSuccess(Collections.emptyMap());
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                if (mAnswered) {
                    return;
                }
                mAnswered = true;
                callback.onSuccess(Collections.emptyMap());
            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
    }

    @Override
    public void close() {
        // mWidget is null after the first close, so repeated calls do nothing.
        if (mWidget != null) {
            mBackgroundView.animate().alpha(0).setDuration(500).start();
            final WidgetModalView modalView = this;
            WidgetAnimator.performAnimation(mOutAnimation, 500, mWidget, new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    // The parent check avoids a cast on a modal that is no longer attached to a
                    // ViewGroup.
                    ViewParent parent = modalView.getParent();
                    if (parent instanceof ViewGroup) {
                        ((ViewGroup) parent).removeView(modalView);
                    }
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
            // Cleared right away rather than when the animation ends, so a close during the out
            // animation is ignored.
            mWidget = null;
        }
    }
}
