/*
 * Wraps a View's ViewPropertyAnimator with a chainable API and adds width and height animation.
 * The constructor records the view's current size and position as targets. reset() then attaches a
 * listener that forwards each callback to the caller's listener and, at the end, resets scale to 1
 * and writes the target width, height, x and y onto the view. The position setters keep mTargetX
 * and mTargetY in step with the property animator so that this final write matches. width() and
 * height() only record targets; start() runs separate ValueAnimators for them, using the property
 * animator's duration and delay.
 */
package com.evdarix.ml451.v2.core.animations;

import android.animation.Animator;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;

public class ViewAnimator {

    private View mView;
    private ViewPropertyAnimator mAnimator;
    private Animator.AnimatorListener mListener;
    /**
     * Final size that the end handler writes into the layout params; a target of -1 turns off size
     * animation in start().
     */
    private int mTargetWidth;
    private int mTargetHeight;
    private float mTargetX;
    private float mTargetY;
    /**
     * Set only in the constructor, so every start() animates size from the size the view had when
     * this animator was made.
     */
    private int mStartWidth;
    private int mStartHeight;
    /**
     * Kept so cancel() can stop the size animators created by the last start().
     */
    private ValueAnimator mWidthAnimator;
    private ValueAnimator mHeightAnimator;

    public ViewAnimator(View view) {
        this.mView = null;
        this.mAnimator = null;
        this.mListener = null;
        this.mTargetWidth = 0;
        this.mTargetHeight = 0;
        this.mTargetX = 0;
        this.mTargetY = 0;

        this.mView = view;

        // Layout params sizes can be special negative values such as -1 for MATCH_PARENT, and
        // start() never animates a -1 target.
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();

        if (layoutParams != null) {
            mTargetWidth = layoutParams.width;
            mTargetHeight = layoutParams.height;
        } else {
            // Without layout params the target is the measured size less padding. For example, 200
            // wide with 10 padding on each side gives 180.
            mTargetWidth = view.getMeasuredWidth() - view.getPaddingLeft() - view.getPaddingRight();
            mTargetHeight = view.getMeasuredHeight() - view.getPaddingTop() - view.getPaddingBottom();
        }

        mTargetX = view.getX();
        mTargetY = view.getY();

        // Start equals target, so no size animation runs unless width() or height() changes the
        // target.
        mStartWidth = mTargetWidth;
        mStartHeight = mTargetHeight;

        reset();
    }

    protected void reset() {

        // Stops the size animators of an earlier run and the view's pending property animation
        // before the listener is replaced.
        cancel();

        if (mView != null) {
            mView.animate().cancel();

            mAnimator = mView.animate();
            mAnimator.setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationCancel(Animator animation) {
                    if (mListener != null) mListener.onAnimationCancel(animation);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // The caller's end callback runs before the final write below, so it still
                    // sees the animated scale and position.
                    if (mListener != null) mListener.onAnimationEnd(animation);
                    // Scale always returns to 1, so scaleX and scaleY effects do not last past the
                    // end.
                    mView.setScaleX(1.f);
                    mView.setScaleY(1.f);
                    if (mView.getLayoutParams() == null) {
                        // Params of 0 by 0 only give the view something to write the target size
                        // into.
                        mView.setLayoutParams(new ViewGroup.LayoutParams(0, 0));
                    }
                    // Target size and position are written even when they were not animated, which
                    // restores the values captured in the constructor.
                    mView.getLayoutParams().width = mTargetWidth;
                    mView.getLayoutParams().height = mTargetHeight;
                    mView.setX(mTargetX);
                    mView.setY(mTargetY);
                    mView.requestLayout();
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                    if (mListener != null) mListener.onAnimationRepeat(animation);
                }

                @Override
                public void onAnimationStart(Animator animation) {
                    if (mListener != null) mListener.onAnimationStart(animation);
                }
            });

        }
    }

    public ViewAnimator alpha(float alpha) {
        mAnimator.alpha(alpha);
        return this;
    }

    public ViewAnimator alphaBy(float alpha) {
        mAnimator.alphaBy(alpha);
        return this;
    }

    public void cancel() {
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        if (mWidthAnimator != null) mWidthAnimator.cancel();
        if (mHeightAnimator != null) mHeightAnimator.cancel();
    }

    public long getDuration() {
        return mAnimator.getDuration();
    }

    public long getStartDelay() {
        return mAnimator.getStartDelay();
    }

    public ViewAnimator rotation(float value) {
        mAnimator.rotation(value);
        return this;
    }

    public ViewAnimator rotationBy(float value) {
        mAnimator.rotationBy(value);
        return this;
    }

    public ViewAnimator rotationX(float value) {
        mAnimator.rotationX(value);
        return this;
    }

    public ViewAnimator rotationXBy(float value) {
        mAnimator.rotationXBy(value);
        return this;
    }

    public ViewAnimator rotationY(float value) {
        mAnimator.rotationY(value);
        return this;
    }

    public ViewAnimator rotationYBy(float value) {
        mAnimator.rotationYBy(value);
        return this;
    }

    public ViewAnimator scaleX(float value) {
        mAnimator.scaleX(value);
        return this;
    }

    public ViewAnimator scaleXBy(float value) {
        mAnimator.scaleXBy(value);
        return this;
    }

    public ViewAnimator scaleY(float value) {
        mAnimator.scaleY(value);
        return this;
    }

    public ViewAnimator scaleYBy(float value) {
        mAnimator.scaleYBy(value);
        return this;
    }

    public ViewAnimator setDuration(long duration) {
        mAnimator.setDuration(duration);
        return this;
    }

    public ViewAnimator setInterpolator(TimeInterpolator interpolator) {
        mAnimator.setInterpolator(interpolator);
        return this;
    }

    public ViewAnimator setListener(Animator.AnimatorListener listener) {
        // Only stored here. The forwarding listener from reset() reads it when each callback
        // fires, so it can be set before or after the other setters.
        mListener = listener;
        return this;
    }

    public ViewAnimator setStartDelay(long startDelay) {
        mAnimator.setStartDelay(startDelay);
        return this;
    }

    public void start() {
        mAnimator.start();

        // For example, a start width of 100 and width(300) run an int animator from 100 to 300 on
        // the layout width.
        if (mTargetWidth != -1 && mTargetWidth != mStartWidth) {
            ValueAnimator va = ValueAnimator.ofInt(mStartWidth, mTargetWidth);
            mWidthAnimator = va;
            va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                public void onAnimationUpdate(ValueAnimator animation) {
                    Integer value = (Integer) animation.getAnimatedValue();
                    // A view without layout params gets params at the start size.
                    ViewGroup.LayoutParams layoutParams = mView.getLayoutParams();
                    if (layoutParams == null) {
                        layoutParams = new ViewGroup.LayoutParams(mStartWidth, mStartHeight);
                        mView.setLayoutParams(layoutParams);
                    }
                    layoutParams.width = value;
                    mView.requestLayout();
                }
            });

            // Duration and any positive delay are copied when start() runs, so setDuration and
            // setStartDelay must come first for size and property changes to run together.
            va.setDuration(mAnimator.getDuration());
            if (mAnimator.getStartDelay() > 0)
                va.setStartDelay(mAnimator.getStartDelay());
            va.start();
        }

        if (mTargetHeight != -1 && mTargetHeight != mStartHeight) {
            ValueAnimator va = ValueAnimator.ofInt(mStartHeight, mTargetHeight);
            mHeightAnimator = va;
            va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                public void onAnimationUpdate(ValueAnimator animation) {
                    Integer value = (Integer) animation.getAnimatedValue();
                    ViewGroup.LayoutParams layoutParams = mView.getLayoutParams();
                    if (layoutParams == null) {
                        layoutParams = new ViewGroup.LayoutParams(mStartWidth, mStartHeight);
                        mView.setLayoutParams(layoutParams);
                    }
                    // Only the height changes here; the width keeps whatever the width animator or
                    // the params hold.
                    layoutParams.height = value;
                    mView.requestLayout();
                }
            });

            va.setDuration(mAnimator.getDuration());
            if (mAnimator.getStartDelay() > 0)
                va.setStartDelay(mAnimator.getStartDelay());
            va.start();
        }
    }

    public ViewAnimator translationX(float value) {
        mAnimator.translationX(value);
        // x is left plus translation, so the end handler's setX keeps the offset.
        mTargetX = mView.getLeft() + value;
        return this;
    }

    /**
     * Adds the offset to the recorded x. For example, a target of 50 becomes 70 after
     * translationXBy(20).
     */
    public ViewAnimator translationXBy(float value) {
        mAnimator.translationXBy(value);
        mTargetX += value;
        return this;
    }

    public ViewAnimator translationY(float value) {
        mAnimator.translationY(value);
        mTargetY = mView.getTop() + value;
        return this;
    }

    public ViewAnimator translationYBy(float value) {
        mAnimator.translationYBy(value);
        mTargetY += value;
        return this;
    }

    public ViewAnimator x(float value) {
        mAnimator.x(value);
        // Recorded so the end handler re-applies it.
        mTargetX = value;
        return this;
    }

    public ViewAnimator xBy(float value) {
        mAnimator.xBy(value);
        mTargetX += value;
        return this;
    }

    public ViewAnimator y(float value) {
        mAnimator.y(value);
        mTargetY = value;
        return this;
    }

    public ViewAnimator yBy(float value) {
        mAnimator.yBy(value);
        mTargetY += value;
        return this;
    }

    public ViewAnimator width(int value) {
        // Only recorded; the change runs at the next start() and is applied again by the end
        // handler.
        mTargetWidth = value;
        return this;
    }

    public ViewAnimator height(int value) {
        mTargetHeight = value;
        return this;
    }

}
