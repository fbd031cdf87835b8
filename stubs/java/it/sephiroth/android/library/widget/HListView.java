/*
 * Stand-in for HListView of the HListView library (it.sephiroth.android.library.widget), which no
 * registry here serves. A small horizontal list: it makes a view for every item of its adapter,
 * lays them out from left to right with a divider between them, scrolls them with a horizontal
 * drag and hands a tap on an item to the item-click listener. Views are not recycled.
 */
package it.sephiroth.android.library.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListAdapter;

public class HListView extends AbsHListView {

    private final int mTouchSlop;
    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            invalidateViews();
        }

        @Override
        public void onInvalidated() {
            invalidateViews();
        }
    };

    private ListAdapter mAdapter;
    private Drawable mDivider;
    private int mDividerWidth;
    private int mContentWidth;
    private float mDownX;
    private float mLastX;
    private boolean mDragging;

    public HListView(Context context) {
        super(context);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setWillNotDraw(false);
    }

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mAdapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(mObserver);
        }
        scrollTo(0, 0);
        invalidateViews();
    }

    public void setDivider(Drawable divider) {
        mDivider = divider;
        invalidate();
    }

    public void setDividerWidth(int width) {
        mDividerWidth = width;
        requestLayout();
    }

    /** Makes the view of every item again from the adapter. */
    public void invalidateViews() {
        removeAllViewsInLayout();
        int count = mAdapter == null ? 0 : mAdapter.getCount();
        for (int position = 0; position < count; position++) {
            // Each item's view is made afresh, with null passed as the view to reuse, and views
            // are made for all items, unlike HListView, which makes views only for the items in
            // sight and hands recycled ones back to the adapter.
            View view = mAdapter.getView(position, null, this);
            if (view == null) {
                view = new View(getContext());
            }
            ViewGroup.LayoutParams params = view.getLayoutParams() != null ? view.getLayoutParams() : new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            addViewInLayout(view, -1, params, true);
        }
        requestLayout();
        invalidate();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = 0;
        int height = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int childWidth = child.getLayoutParams().width;
            child.measure(childWidth > 0 ? MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY) : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    getChildMeasureSpec(heightMeasureSpec, getPaddingTop() + getPaddingBottom(), child.getLayoutParams().height));
            width += child.getMeasuredWidth() + (i > 0 ? mDividerWidth : 0);
            height = Math.max(height, child.getMeasuredHeight());
        }
        setMeasuredDimension(resolveSize(width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int x = getPaddingLeft();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(x, getPaddingTop(), x + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
            x += child.getMeasuredWidth() + mDividerWidth;
        }
        mContentWidth = x - (getChildCount() > 0 ? mDividerWidth : 0) + getPaddingRight();
        scrollBy(0, 0);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mDivider != null && mDividerWidth > 0) {
            for (int i = 0; i < getChildCount() - 1; i++) {
                View child = getChildAt(i);
                mDivider.setBounds(child.getRight(), child.getTop(), child.getRight() + mDividerWidth, child.getBottom());
                mDivider.draw(canvas);
            }
        }
    }

    @Override
    public void scrollTo(int x, int y) {
        super.scrollTo(Math.max(0, Math.min(mContentWidth - getWidth(), x)), 0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // A horizontal drag is taken from the item under the finger.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownX = mLastX = event.getX();
            mDragging = false;
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(event.getX() - mDownX) > mTouchSlop) {
            mDragging = true;
        }
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = mLastX = event.getX();
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                mDragging |= Math.abs(event.getX() - mDownX) > mTouchSlop;
                if (mDragging) {
                    scrollBy((int) (mLastX - event.getX()), 0);
                    mLastX = event.getX();
                }
                break;
            // Lifting the finger after a drag leaves the list where it is, unlike HListView, which
            // flings on with the drag's speed.
            case MotionEvent.ACTION_UP:
                if (!mDragging) {
                    clickAt(event.getX() + getScrollX());
                }
                break;
        }
        return true;
    }

    private void clickAt(float x) {
        for (int position = 0; position < getChildCount(); position++) {
            View child = getChildAt(position);
            if (x >= child.getLeft() && x < child.getRight()) {
                performItemClick(child, position, mAdapter.getItemId(position));
                return;
            }
        }
    }
}
