/*
 * Stand-in for MenuDrawer (net.simonvt.menudrawer); the served 3.0.6 is an AAR, which this build
 * does not unpack, and has no TopDrawer. A small drawer: a content container filling the view and
 * a menu container at one edge, which openMenu and closeMenu slide in over the content and out
 * again. The menu is not dragged: the touch mode is kept but not acted on.
 */
package net.simonvt.menudrawer;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.FrameLayout;

public class MenuDrawer extends FrameLayout {

    public enum Position {
        LEFT, TOP, RIGHT, BOTTOM
    }

    public static final int STATE_CLOSED = 0;
    public static final int STATE_CLOSING = 1;
    public static final int STATE_OPENING = 4;
    public static final int STATE_OPEN = 8;

    public static final int TOUCH_MODE_FULLSCREEN = 2;

    private static final int DURATION = 300;

    private final Position mPosition;
    private final FrameLayout mContentContainer;
    private final FrameLayout mMenuContainer;
    private View mMenuView;
    private int mMenuSize;
    private int mDrawerState = STATE_CLOSED;
    private int mTouchMode;
    private boolean mHardwareLayerEnabled;

    /** Puts a drawer opening from the left in place of the activity's content, which it then holds. */
    public static MenuDrawer attach(Activity activity) {
        return attach(activity, Position.LEFT);
    }

    /** Puts a drawer opening from the given edge in place of the activity's content, which it then holds. */
    public static MenuDrawer attach(Activity activity, Position position) {
        MenuDrawer drawer = new MenuDrawer(activity, position);
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        while (content.getChildCount() > 0) {
            View view = content.getChildAt(0);
            content.removeViewAt(0);
            drawer.mContentContainer.addView(view);
        }
        content.addView(drawer, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        return drawer;
    }

    protected MenuDrawer(Context context, Position position) {
        super(context);
        mPosition = position;
        mContentContainer = new FrameLayout(context);
        mMenuContainer = new FrameLayout(context);
        addView(mContentContainer, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(mMenuContainer);
        setMenuSize((int) (240 * context.getResources().getDisplayMetrics().density));
    }

    public void setMenuView(View view) {
        mMenuView = view;
        hold(mMenuContainer, view);
    }

    public View getMenuView() {
        return mMenuView;
    }

    public void setContentView(View view) {
        hold(mContentContainer, view);
    }

    public ViewGroup getMenuContainer() {
        return mMenuContainer;
    }

    public ViewGroup getContentContainer() {
        return mContentContainer;
    }

    /** The menu's height for a top or bottom drawer, its width for a left or right one. */
    public void setMenuSize(int size) {
        mMenuSize = size;
        boolean vertical = mPosition == Position.TOP || mPosition == Position.BOTTOM;
        int gravity = new int[]{Gravity.LEFT, Gravity.TOP, Gravity.RIGHT, Gravity.BOTTOM}[mPosition.ordinal()];
        mMenuContainer.setLayoutParams(new LayoutParams(vertical ? LayoutParams.MATCH_PARENT : size, vertical ? size : LayoutParams.MATCH_PARENT, gravity));
        if (mDrawerState == STATE_CLOSED) {
            place(0, false);
        }
    }

    public void setTouchMode(int mode) {
        mTouchMode = mode;
    }

    public void setHardwareLayerEnabled(boolean enabled) {
        mHardwareLayerEnabled = enabled;
    }

    public int getDrawerState() {
        return mDrawerState;
    }

    public boolean isMenuVisible() {
        return mDrawerState != STATE_CLOSED;
    }

    public void openMenu() {
        mDrawerState = STATE_OPENING;
        place(1, true);
    }

    public void closeMenu() {
        mDrawerState = STATE_CLOSING;
        place(0, true);
    }

    public void toggleMenu() {
        if (mDrawerState == STATE_OPEN || mDrawerState == STATE_OPENING) {
            closeMenu();
        } else {
            openMenu();
        }
    }

    // Moves the menu to the given openness, 0 closed (past its edge) to 1 open.
    private void place(final float openness, boolean animate) {
        float shift = (1 - openness) * mMenuSize * (mPosition == Position.LEFT || mPosition == Position.TOP ? -1 : 1);
        boolean vertical = mPosition == Position.TOP || mPosition == Position.BOTTOM;
        if (!animate) {
            mMenuContainer.setTranslationX(vertical ? 0 : shift);
            mMenuContainer.setTranslationY(vertical ? shift : 0);
            return;
        }
        ViewPropertyAnimator animator = mMenuContainer.animate().setDuration(DURATION);
        animator = vertical ? animator.translationY(shift) : animator.translationX(shift);
        if (mHardwareLayerEnabled) {
            animator.withLayer();
        }
        animator.withEndAction(new Runnable() {
            public void run() {
                mDrawerState = openness > 0 ? STATE_OPEN : STATE_CLOSED;
            }
        });
    }

    private static void hold(FrameLayout container, View view) {
        container.removeAllViews();
        if (view.getLayoutParams() != null) {
            container.addView(view);
        } else {
            container.addView(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        }
    }
}
