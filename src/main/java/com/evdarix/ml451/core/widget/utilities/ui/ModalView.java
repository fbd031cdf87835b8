/*
 * Shows a modal made of a colored background view, which fades in and swallows taps, and a
 * caller-supplied content view that enters with a slide or fade after a delay and leaves the same
 * way. The constructor parses an animation spec of the form "<kind> <duration>" or "<kind>
 * <duration> <delay>" into mAnimation and mAnimationDuration, and dismiss() reuses both to build
 * the reverse animation. Timing runs on mHandler, and mDismissed is shared by the delayed
 * runnables, dismiss() and layoutSubviews so that work still pending is skipped once the modal is
 * dismissed. When the exit animation ends, both child views are released and then the modal
 * itself.
 */
package com.evdarix.ml451.core.widget.utilities.ui;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

import com.evdarix.ml451.core.additions.Strings;
import com.evdarix.ml451.core.additions.TaskManager;
import com.evdarix.ml451.core.additions.object.ExtendedView;

public class ModalView extends ExtendedView {

	public ModalView(Context context) {
		super(context);
	}

	public ModalView(Context context, FrameLayout.LayoutParams layoutParams, int backgroundColor, ExtendedView contentView, String animation) {
		super(context, layoutParams);
		
		// The content view is not added here; the runnable posted below adds it 500 ms later, so
		// until then only the background is on screen.
		mContentView = contentView;
		mBackgroundColor = backgroundColor;
		
		mBackgroundView = new ExtendedView(context);
		mBackgroundView.setBackgroundColor(mBackgroundColor);
		mBackgroundView.setLayoutParams(layoutParams);
		this.addView(mBackgroundView);
		
		mContentView.bringToFront();
		// An Animation's alpha is applied on top of the view's own alpha, so the content stays
		// invisible until alpha is set back to 1 just before its entrance animation starts.
		mContentView.setAlpha(0);
		
		// Swallows taps so they do not reach the views behind the modal
		mBackgroundView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
			}
		});
		
		// Slide distances come from the layout params size, so a slide starts one full height or
		// width beyond its edge.
		Rect frame = new Rect(0, 0, layoutParams.width, layoutParams.height);
		
		mAnimation = animation;
		
		Animation anim = null;
		String key = null;
		// Matching is by prefix, in this order, and key records the matched prefix so the numbers
		// after it can be cut off below.
		if (animation.startsWith("slide from top")) {
			key = "slide from top";
			anim = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, -frame.height(), Animation.ABSOLUTE, 0);
			anim.setInterpolator(new AccelerateDecelerateInterpolator());
		}
		else if (animation.startsWith("slide from bottom")) {
			key = "slide from bottom";
			anim = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, frame.height(), Animation.ABSOLUTE, 0);
			anim.setInterpolator(new AccelerateDecelerateInterpolator());
		}
		else if (animation.startsWith("slide from left")) {
			key = "slide from left";
			anim = new TranslateAnimation(Animation.ABSOLUTE, -frame.width(), Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);
			anim.setInterpolator(new AccelerateDecelerateInterpolator());
		}
		else if (animation.startsWith("slide from right")) {
			key = "slide from right";
			anim = new TranslateAnimation(Animation.ABSOLUTE, frame.width(), Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);
			anim.setInterpolator(new AccelerateDecelerateInterpolator());
		}
		else if (animation.startsWith("fade")) {
			key = "fade";
			anim = new AlphaAnimation(0, 1);
			anim.setInterpolator(new LinearInterpolator());
		}
		else {
			// Any unrecognized spec becomes "slide from top 1", so mAnimation always starts with a
			// known prefix and the parsing below gives duration 1 with the default 0.3 s delay.
			key = "slide from top";
			animation = "slide from top 1";
			mAnimation = animation;
			
			anim = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, -frame.height(), Animation.ABSOLUTE, 0);
			anim.setInterpolator(new AccelerateDecelerateInterpolator());
		}

		// Remaining components: "<duration>" or "<duration> <delay>"
		String rest = animation.substring(key.length()).trim();
		String[] comps = Strings.split(rest, " ");
		
		float wait = 0.3f;
		float duration = 1;
		
		// With two or more components the last is the delay and the one before it is the duration,
		// both in seconds: "slide from left 0.5 0.2" gives duration 0.5 and delay 0.2. With one
		// component only the duration is set and the delay stays 0.3.
		if (comps.length >= 2) {
			wait = Float.valueOf(comps[comps.length - 1]);
			duration = Float.valueOf(comps[comps.length - 2]);
		}
		else {
			duration = Float.valueOf(comps[comps.length - 1]);
		}

		// A zero duration falls back to 1 second, so no animation is given 0 ms.
		if (duration == 0) {
			duration = 1f;
		}
		
		mAnimationDuration = duration;
		
		// The background fades in at once over the same duration, while the content waits for the
		// runnables below.
		AlphaAnimation alphaAnim = new AlphaAnimation(0, 1);
		alphaAnim.setDuration((long)(mAnimationDuration * 1000f));
		alphaAnim.setInterpolator(new AccelerateDecelerateInterpolator());
		
		mBackgroundView.startAnimation(alphaAnim);
		
		final Animation finalAnim = anim;
		final float finalWait = wait;
		
		// After a fixed 500 ms the content is added, and after a further wait seconds it starts
		// moving; with "slide from left 0.5 0.2" the slide begins at 700 ms and lasts 500 ms.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				ModalView.this.addView(mContentView);

				// mDismissed is checked in each runnable because dismiss() may run while they are
				// still pending.
				if (mDismissed) {
					return;
				}

				if (finalWait > 0) {
					ModalView.this.mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (mDismissed) {
								return;
							}
							mContentView.setAlpha(1);

							finalAnim.setDuration((long) (mAnimationDuration * 1000f));
							mContentView.startAnimation(finalAnim);
						}
					}, (int) (finalWait * 1000f));
				}
				else {
					// A delay of 0 or less starts the entrance at once instead of posting another
					// runnable.
					mContentView.setAlpha(1);
					
					finalAnim.setDuration((long) (mAnimationDuration * 1000f));
					mContentView.startAnimation(finalAnim);
				}
			}
		}, 500);

		this.bringToFront();
	}
	
	/**
	 * From a task other than main, this reposts itself through TaskManager.main() and returns. The
	 * first call on main sets mDismissed and plays the exit; later calls return at once, which is
	 * also what makes the release() call from the end listener skip a second exit.
	 */
	public void dismiss() {
		if (TaskManager.current() != TaskManager.main()) {
			TaskManager.main().add(new Runnable() {
				@Override
				public void run() {
					ModalView.this.dismiss();
				}
			}, false);
		}
		else {
			if (!mDismissed) {
				mDismissed = true;
			}
			else {
				return;
			}
			
			// Exit distances use the view's current rect, not the layout params used on entry.
			Rect frame = this.extended().getRect();
			String animation = mAnimation;
			
			Animation anim = null;
			
			// Each branch mirrors the entrance: the content moves from its place back past the
			// same edge, or fades from 1 to 0.
			if (animation.startsWith("slide from top")) {
				anim = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, -frame.height());
				anim.setInterpolator(new AccelerateDecelerateInterpolator());
			}
			else if (animation.startsWith("slide from bottom")) {
				anim = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, frame.height());
				anim.setInterpolator(new AccelerateDecelerateInterpolator());
			}
			else if (animation.startsWith("slide from left")) {
				anim = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, -frame.width(), Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);
				anim.setInterpolator(new AccelerateDecelerateInterpolator());
			}
			else if (animation.startsWith("slide from right")) {
				anim = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, frame.width(), Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);
				anim.setInterpolator(new AccelerateDecelerateInterpolator());
			}
			else if (animation.startsWith("fade")) {
				anim = new AlphaAnimation(1, 0);
				anim.setInterpolator(new LinearInterpolator());
			}
			else {
				anim = new TranslateAnimation(0, -frame.height(), 0, 0);
				anim.setInterpolator(new LinearInterpolator());
			}
				
			// The duration is the one parsed in the constructor. For "slide from
			// top 0.5 0.2", dismissal lasts 0.5 s.
			float duration = mAnimationDuration;
			
			if (duration == 0) {
				duration = 1;
			}
			
			mAnimationDuration = duration;
			
			// The background fades out alongside the content over the same duration.
			AlphaAnimation alphaAnim = new AlphaAnimation(1, 0);
			alphaAnim.setDuration((long) (mAnimationDuration * 1000f));
			alphaAnim.setInterpolator(new LinearInterpolator());
			
			mBackgroundView.startAnimation(alphaAnim);
			
			// Cleanup waits for the content animation to end: the two children are released and
			// nulled, then ModalView.this.release() calls dismiss(), which returns because
			// mDismissed is set, and then the superclass release.
			anim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation arg0) {
					
				}
				
				@Override
				public void onAnimationRepeat(Animation arg0) {
					
				}
				
				@Override
				public void onAnimationEnd(Animation arg0) {
					mBackgroundView.release();
					mBackgroundView = null;
					
					mContentView.release();
					mContentView = null;
					
					ModalView.this.release();
				}
			});
			
			anim.setDuration((long) (mAnimationDuration * 1000f));
			
			mContentView.startAnimation(anim);
		}
	}
	
	@Override
	public void layoutSubviews(int width, int height) {
		super.layoutSubviews(width, height);
		
		// Once dismissed, the end listener may already have cleared mBackgroundView and
		// mContentView, so layout skips both views.
		if (!mDismissed) {
			mBackgroundView.extended().setRect(new Rect(0, 0, width, height));
			mContentView.extended().setRect(new Rect(0, 0, width, height));
		}
	}
	
	@Override
	public boolean release() {
		this.dismiss();
		
		return super.release();
	}
	
	//==============================================================================================
	// Private Members
	//==============================================================================================
	
	private ExtendedView mBackgroundView;
	private int mBackgroundColor;
	private ExtendedView mContentView;
	/**
	 * The spec after normalization in the constructor; dismiss() matches on its prefix.
	 */
	private String mAnimation;
	/**
	 * Duration in seconds, shared by the entrance, both background fades and the exit.
	 */
	private float mAnimationDuration;
	/**
	 * Set once by dismiss() on the main task and never cleared.
	 */
	private boolean mDismissed;
	private boolean mShouldAnimate;
	/**
	 * Created while the modal is being constructed, so its posted runnables run on that thread's
	 * Looper.
	 */
	private Handler mHandler = new Handler();
}
