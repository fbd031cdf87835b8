package com.evdarix.ml451.core.additions.object;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.evdarix.ml451.core.additions.NotificationCenter;
import com.evdarix.ml451.core.session.Session;
import com.evdarix.ml451.core.session.SessionContext;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

/**
 * A FrameLayout with ExtendedObject's contract (intervals, observers, session contexts, related
 * objects, release), held by an inner ExtendedObject that registers everything for this view.
 * Its frame is set through extended(): the size goes into the LayoutParams and the position into
 * the view's x and y, and layoutSubviews runs on every measure with the size given.
 */
public class ExtendedView extends FrameLayout implements IntervalHolder, NotificationCenterAware, Releasable, SessionContextOwner, RelatedObjectsHolder {
	/**
	 * The frame. The view itself is inset by the margins, which ExtendedViewPropertyAnimator
	 * takes into account.
	 */
	float mX = 0;
	float mY = 0;
	int mWidth = -1;
	int mHeight = -1;
	int mMarginLeft = 0;
	int mMarginTop = 0;
	int mMarginRight = 0;
	int mMarginBottom = 0;
	
	/**
	 * When set, the frame's size follows the size the parent measures this view with.
	 */
	private boolean mAutoLayout;
	
	private final ExtendedObject mObject = new ExtendedObject(this);
	private final Frame mFrame = new Frame();
	
	public ExtendedView(Context context) {
		super(context);
		
		this.mAutoLayout = true;
	}
	
	public ExtendedView(Context context, int width, int height) {
		this(context, new FrameLayout.LayoutParams(width, height), false);
	}
	
	public ExtendedView(Context context, FrameLayout.LayoutParams layout) {
		this(context, layout, false);
	}
	
	public ExtendedView(Context context, FrameLayout.LayoutParams layout, boolean autoLayout) {
		super(context);
		
		this.mAutoLayout = autoLayout;
		this.mWidth = layout.width;
		this.mHeight = layout.height;
		
		setLayoutParams(layout);
	}
	
	public static void clearAllObjectIntervals() {
		ExtendedObject.clearAllObjectIntervals();
	}
	
	public Frame extended() {
		return this.mFrame;
	}
	
	/**
	 * Called with the size this view is measured with, before its children are measured, so that
	 * frames set here apply in the same pass.
	 */
	public void layoutSubviews(int width, int height) {
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		
		if (this.mAutoLayout) {
			this.mWidth = width;
			this.mHeight = height;
		}
		
		layoutSubviews(width, height);
		
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	/**
	 * Children are taken in any case: nothing here reads the flag.
	 */
	public void setAllowSubChildren(boolean allowSubChildren) {
	}
	
	public boolean isVisibleOnScreen() {
		return isShown() && getGlobalVisibleRect(new Rect());
	}
	
	public void removeFromParent() {
		ViewParent parent = getParent();
		
		if (parent instanceof ViewGroup) {
			((ViewGroup) parent).removeView(this);
		}
	}
	
	/**
	 * This view's frame in the coordinates of the given ancestor, or of the top of its tree when
	 * the ancestor is not above it.
	 */
	public Rect getFrameRelativeTo(View ancestor) {
		float x = 0;
		float y = 0;
		
		for (View view = this; view != null && view != ancestor; view = (view.getParent() instanceof View) ? (View) view.getParent() : null) {
			x += view.getX();
			y += view.getY();
		}
		
		return new Rect(Math.round(x), Math.round(y), Math.round(x + this.mFrame.getComputedWidth()), Math.round(y + this.mFrame.getComputedHeight()));
	}
	
	/**
	 * Delivers a tap at (x, y) in view's coordinates: to the topmost child under it, deepest
	 * first, then to the first view on the way back that takes clicks.
	 */
	public boolean dispatchCustomClickEvent(View view, int x, int y) {
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			
			for (int i = group.getChildCount() - 1; i >= 0; i--) {
				View child = group.getChildAt(i);
				
				if (child.getVisibility() == VISIBLE && x >= child.getX() && x < child.getX() + child.getWidth() && y >= child.getY() && y < child.getY() + child.getHeight()
						&& dispatchCustomClickEvent(child, Math.round(x - child.getX()), Math.round(y - child.getY()))) {
					return true;
				}
			}
		}
		
		return view.hasOnClickListeners() && view.performClick();
	}
	
	
	
	@Override
	public List<Object> getRelatedObjectsList() {
		return this.mObject.getRelatedObjectsList();
	}
	
	@Override
	public Map<String, Object> getRelatedObjectsMap() {
		return this.mObject.getRelatedObjectsMap();
	}
	
	@Override
	public void observeNotification(String notificationName, NotificationCenter.NotificationObserver notificationObserver) {
		this.mObject.observeNotification(notificationName, notificationObserver);
	}
	
	@Override
	public void removeObserversForNotification(String notificationName) {
		this.mObject.removeObserversForNotification(notificationName);
	}
	
	@Override
	public void removeAllNotificationObservers() {
		this.mObject.removeAllNotificationObservers();
	}
	
	@Override
	public int setInterval(TimerTask timerTask, long delay) {
		return this.mObject.setInterval(timerTask, delay);
	}
	
	@Override
	public void clearInterval(int intervalId) {
		this.mObject.clearInterval(intervalId);
	}
	
	@Override
	public void clearAllIntervals() {
		this.mObject.clearAllIntervals();
	}
	
	@Override
	public HashSet<SessionContext> getContextList() {
		return this.mObject.getContextList();
	}
	
	@Override
	public SessionContext addReactiveCallback(SessionContext.SessionContextRunCallback callback, Session session) {
		return this.mObject.addReactiveCallback(callback, session);
	}
	
	@Override
	public void removeReactiveContext(SessionContext context) {
		this.mObject.removeReactiveContext(context);
	}
	
	@Override
	public void removeAllReactiveContextes() {
		this.mObject.removeAllReactiveContextes();
	}
	
	/**
	 * Also takes the view out of its parent. Returns true only for the call that first releases.
	 */
	@Override
	public boolean release() {
		boolean hasJustBeenReleased = this.mObject.release();
		
		removeFromParent();
		
		return hasJustBeenReleased;
	}
	
	public boolean isReleased() {
		return this.mObject.isReleased();
	}
	
	
	
	/**
	 * The frame setters of extended(); each returns the frame for chaining.
	 */
	public class Frame {
		public Frame setX(float x) {
			mX = x;
			ExtendedView.this.setX(mMarginLeft + x);
			
			return this;
		}
		
		public Frame setY(float y) {
			mY = y;
			ExtendedView.this.setY(mMarginTop + y);
			
			return this;
		}
		
		public Frame setWidth(int width) {
			mWidth = width;
			setLayoutSize(width - mMarginLeft - mMarginRight, getLayoutParams() != null ? getLayoutParams().height : ViewGroup.LayoutParams.MATCH_PARENT);
			
			return this;
		}
		
		public Frame setHeight(int height) {
			mHeight = height;
			setLayoutSize(getLayoutParams() != null ? getLayoutParams().width : ViewGroup.LayoutParams.MATCH_PARENT, height - mMarginTop - mMarginBottom);
			
			return this;
		}
		
		public Frame setRect(Rect rect) {
			return setX(rect.left).setY(rect.top).setWidth(rect.width()).setHeight(rect.height());
		}
		
		public Rect getRect() {
			return new Rect(Math.round(mX), Math.round(mY), Math.round(mX + getComputedWidth()), Math.round(mY + getComputedHeight()));
		}
		
		/**
		 * The frame's width, or the laid-out width while no size has been set or measured.
		 */
		public float getComputedWidth() {
			return mWidth >= 0 ? mWidth : getWidth();
		}
		
		public float getComputedHeight() {
			return mHeight >= 0 ? mHeight : getHeight();
		}
		
		/**
		 * Asks for a layout only when the size changes.
		 */
		private void setLayoutSize(int width, int height) {
			ViewGroup.LayoutParams layout = getLayoutParams();
			
			if (layout == null) {
				setLayoutParams(new FrameLayout.LayoutParams(width, height));
			}
			else if (layout.width != width || layout.height != height) {
				layout.width = width;
				layout.height = height;
				setLayoutParams(layout);
			}
		}
	}
}
