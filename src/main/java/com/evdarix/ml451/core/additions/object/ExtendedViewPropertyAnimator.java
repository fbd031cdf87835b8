/*
 * Wraps the platform ViewPropertyAnimator of an ExtendedView, forwarding property calls and
 * keeping the view's stored geometry fields (mX, mY, mWidth, mHeight) set to the targets. Position
 * targets are shifted by the view's margins. Width and height are animated as scale factors over
 * the area inside the margins. When the animation ends, scale is reset to 1 and the stored
 * geometry is applied through extended(); the view is then either released, if release() was
 * chained, or re-laid out. The caller's listener is held separately and looked up at each event,
 * so it can be set at any point before the events fire.
 */
package com.evdarix.ml451.core.additions.object;

import android.animation.Animator;
import android.animation.TimeInterpolator;
import android.view.ViewPropertyAnimator;

public class ExtendedViewPropertyAnimator {
	private ExtendedView mView = null;
	private ViewPropertyAnimator mAnimator = null;
	
	private Animator.AnimatorListener mListener = null;
	
	private boolean mShouldRelease = false;
	
	
	
	/**
	 * Cancels any running animation, fetches the view's animator and installs a forwarding
	 * listener. With a null view, mAnimator stays null and every property call would fail.
	 */
	protected void reset() {
		this.cancel();
		
		if (this.mView != null)
		{
			this.mAnimator = this.mView.animate();
		
			this.mAnimator.setListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationCancel(Animator animator) {
					if (mListener != null)
					{
						mListener.onAnimationCancel(animator);
					}
				}
	
				@Override
				public void onAnimationEnd(Animator animator) {
					if (mListener != null)
					{
						mListener.onAnimationEnd(animator);
					}
					
					// The scale only stood in for the size change. It is cleared before the real
					// width and height are applied, so the view is not scaled twice.
					mView.setScaleX(1.0f);
					mView.setScaleY(1.0f);
					
					// Writes the target geometry recorded by x, y, width and height (or its
					// earlier values if those were not called) onto the view.
					mView.extended().setWidth(mView.mWidth)
								   .setHeight(mView.mHeight)
								   .setX(mView.mX)
								   .setY(mView.mY);
					
					if (mShouldRelease)
					{
						mView.release();
					}
					else
					{
						mView.requestLayout();
					}
				}
	
				@Override
				public void onAnimationRepeat(Animator animator) {
					if (mListener != null)
					{
						mListener.onAnimationRepeat(animator);
					}
				}
	
				@Override
				public void onAnimationStart(Animator animator) {
					if (mListener != null)
					{
						mListener.onAnimationStart(animator);
					}
				}
			});
		}
	}
	
	
	
	public ExtendedViewPropertyAnimator(ExtendedView view) {
		this.mView = view;
		
		this.reset();
	}
	
	public ExtendedViewPropertyAnimator alpha(float value) {
		this.mAnimator.alpha(value);
		
		return this;
	}
	
	public ExtendedViewPropertyAnimator alphaBy(float value) {
		this.mAnimator.alphaBy(value);
		
		return this;
	}
	
	public void cancel() {
		if (this.mAnimator != null)
		{
			this.mAnimator.cancel();
		}
	}
	
	public long getDuration() {
		return this.mAnimator.getDuration();
	}
	
	public long getStartDelay() {
		return this.mAnimator.getStartDelay();
	}
	
	public ExtendedViewPropertyAnimator rotation(float value) {
		this.mAnimator.rotation(value);
		
		return this;
	}
	
	public ExtendedViewPropertyAnimator rotationBy(float value) {
		this.mAnimator.rotationBy(value);
		
		return this;
	}
	
	public ExtendedViewPropertyAnimator rotationX(float value) {
		this.mAnimator.rotationX(value);
		
		return this;
	}
	
	public ExtendedViewPropertyAnimator rotationXBy(float value) {
		this.mAnimator.rotationXBy(value);
		
		return this;
	}
	
	public ExtendedViewPropertyAnimator rotationY(float value) {
		this.mAnimator.rotationY(value);
		
		return this;
	}
	
	public ExtendedViewPropertyAnimator rotationYBy(float value) {
		this.mAnimator.rotationYBy(value);
		
		return this;
	}
	
	public ExtendedViewPropertyAnimator scaleX(float value) {
		this.mAnimator.scaleX(value);
		
		return this;
	}
	
	public ExtendedViewPropertyAnimator scaleXBy(float value) {
		this.mAnimator.scaleXBy(value);
		
		return this;
	}
	
	public ExtendedViewPropertyAnimator scaleY(float value) {
		this.mAnimator.scaleY(value);
		
		return this;
	}
	
	public ExtendedViewPropertyAnimator scaleYBy(float value) {
		this.mAnimator.scaleYBy(value);
		
		return this;
	}
	
	public ExtendedViewPropertyAnimator setDuration(long duration) {
		this.mAnimator.setDuration(duration);
		
		return this;
	}
	
	public ExtendedViewPropertyAnimator setInterpolator(TimeInterpolator interpolator) {
		this.mAnimator.setInterpolator(interpolator);
		
		return this;
	}
	
	public ExtendedViewPropertyAnimator setListener(Animator.AnimatorListener listener) {
		// Stored rather than passed to the platform animator, because the wrapper listener from
		// reset must stay installed to finish the geometry update.
		this.mListener = listener;
		
		return this;
	}
	
	public ExtendedViewPropertyAnimator setStartDelay(long startDelay) {
		this.mAnimator.setStartDelay(startDelay);
		
		return this;
	}
	
	public void start() {
		this.mAnimator.start();
	}
	
	public ExtendedViewPropertyAnimator translationX(float value) {
		this.mAnimator.translationX(value);
		
		return this;
	}
	
	public ExtendedViewPropertyAnimator translationXBy(float value) {
		this.mAnimator.translationXBy(value);
		
		return this;
	}
	
	public ExtendedViewPropertyAnimator translationY(float value) {
		this.mAnimator.translationY(value);
		
		return this;
	}
	
	public ExtendedViewPropertyAnimator translationYBy(float value) {
		this.mAnimator.translationYBy(value);
		
		return this;
	}
	
	public ExtendedViewPropertyAnimator x(float value) {
		// The animated position includes the left margin, but mX stores it without: with
		// mMarginLeft 10, x(50) animates to 60 and sets mX to 50.
		this.mAnimator.x(this.mView.mMarginLeft + value);
		
		this.mView.mX = value;
		
		return this;
	}
	
	public ExtendedViewPropertyAnimator xBy(float value) {
		// A relative move, so the margin offset already in the position is kept and mX shifts by
		// the same amount.
		this.mAnimator.xBy(value);
		
		this.mView.mX += value;
		
		return this;
	}
	
	public ExtendedViewPropertyAnimator y(float value) {
		// Same as x, using the top margin.
		this.mAnimator.y(this.mView.mMarginTop + value);
		
		this.mView.mY = value;
		
		return this;
	}
	
	public ExtendedViewPropertyAnimator yBy(float value) {
		this.mAnimator.yBy(value);
		
		this.mView.mY += value;
		
		return this;
	}
	
	public ExtendedViewPropertyAnimator width(int value) {
		// Scales the content between the margins: with margins of 10 and 10, going from width 120
		// to 220 gives (220 - 20) / (120 - 20) = 2.0. mWidth is only updated afterwards, because
		// the ratio needs the old width.
		this.mAnimator.scaleX((value - this.mView.mMarginLeft - this.mView.mMarginRight) * 1.0f / (this.mView.mWidth - this.mView.mMarginLeft - this.mView.mMarginRight));
		
		this.mView.mWidth = value;
		
		return this;
	}
	
	public ExtendedViewPropertyAnimator height(int value) {
		// Same as width, using the top and bottom margins and mHeight.
		this.mAnimator.scaleY((value - this.mView.mMarginTop - this.mView.mMarginBottom) * 1.0f / (this.mView.mHeight - this.mView.mMarginTop - this.mView.mMarginBottom));
		
		this.mView.mHeight = value;
		
		return this;
	}
	
	public ExtendedViewPropertyAnimator release() {
		// Only sets a flag; the view is released in onAnimationEnd instead of re-laid out.
		this.mShouldRelease = true;
		
		return this;
	}
}
