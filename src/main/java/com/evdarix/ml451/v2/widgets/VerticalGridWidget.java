/*
 * Shows a widget group's children as cells of a scrolling grid, one cell per child index from zero
 * up to the biggest index. Instructions set the scroll bar, column count and row height; each
 * value is kept in a field and pushed to the grid when it exists, so onCreateView can apply it to
 * a view built later. The adapter wraps each child's view in a frame sized to one column's share
 * of the width and the row height. Measuring and onChildrenChanged keep those sizes and the cell
 * list current.
 */
package com.evdarix.ml451.v2.widgets;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;

import com.evdarix.ml451.core.additions.Booleans;
import com.evdarix.ml451.core.additions.DeviceInfo;
import com.evdarix.ml451.v2.core.constants.InstructionType;
import com.evdarix.ml451.v2.core.debug.Log;
import com.evdarix.ml451.v2.core.interfaces.Instruction;
import com.evdarix.ml451.v2.core.interfaces.Widget;
import com.evdarix.ml451.v2.widgets.base.WidgetGroup;

/**
 * Widget group displaying its children in a vertical GridView.
 */
public class VerticalGridWidget extends WidgetGroup
{
    public static final boolean DEBUG = true;
    public static final String TAG = "451/VerticalGridWidget";

    private int mNumberOfColumns = 1;
    /**
     * Row height in pixels, already scaled by the device factor; it stays zero until a row size
     * instruction arrives.
     */
    private int mRowSize = 0;
    private boolean mScrollBarEnabled = true;
    private BaseAdapter mAdapter;

    @Override
    public View createView() {
        View root = new GridView(getContext()) {
            @Override
            public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // The widget gets the new measure specs before GridView lays out its cells, so
                // child sizes can follow a width change.
                VerticalGridWidget.this.onWidgetMeasureInternal(widthMeasureSpec, heightMeasureSpec);
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }

            @Override
            public String toString() {
                return viewToString(this);
            }
        };
        return root;
    }

    @Override
    public void onWidgetMeasure(boolean sizeChanged, int widgetWidth,
            int widgetHeight)
    {
        // Walks every index up to the biggest and skips gaps, giving each child view a cell width
        // of ceil(width / columns) and the row height; for example, a width of 1000 with 3 columns
        // gives 334 px per cell.
        for (int i = 0; i <= mBiggestWidgetIndex; i ++) {
            Widget widget = mWidgetsByIndex.get(i);
            if (widget != null) {
                View widgetView = widget.getView();
                if (widgetView != null) {
                    widgetView.setLayoutParams(new FrameLayout.LayoutParams(
                        (int) Math.ceil(widgetWidth * 1.0f / mNumberOfColumns), mRowSize));
                }
            }
        }
    }

    @Override
    public void runInstruction(Instruction instruction) {
        switch (instruction.type) {
            case WIDGET_SET_SCROLLBAR_ENABLED:
                mScrollBarEnabled = Booleans.asBoolean(instruction.params[0]);
                if (mView != null) {
                    ((GridView) mView).setVerticalScrollBarEnabled(mScrollBarEnabled);
                }
                break;
            case WIDGET_SET_NUMBER_OF_COLUMNS:
                mNumberOfColumns = ((Number) instruction.params[0]).intValue();
                if (mView != null) {
                    ((GridView) mView).setNumColumns(mNumberOfColumns);
                }
                break;
            case WIDGET_SET_ROW_SIZE:
                // The row size is multiplied by the device scale factor and rounded, so 48 at a
                // factor of 2.0 becomes 96 px; layout is then invalidated because every cell
                // height changes.
                mRowSize = Math.round(((Number) instruction.params[0]).intValue() * DeviceInfo.scaleFactor());
                invalidateLayout();
                break;
            default:
                super.runInstruction(instruction);
        }
    }

    @Override
    public void invalidateFilters() {
        super.invalidateFilters();
    }

    @Override
    public void onAddChildAtIndex(int index, Widget child) {
    }

    @Override
    public void onRemoveChildAtIndex(int index, Widget child) {
    }

    @Override
    public void onCreateView() {
        // Children waiting for this view are attached first, so the adapter's count and lookups
        // already include them.
        addAwaitingChildren();

        GridView grid = (GridView) getView();

        destroyUnusedViewsPeriodically();
        grid.setVerticalScrollBarEnabled(mScrollBarEnabled);
        grid.setNumColumns(mNumberOfColumns);
        // A transparent selector hides the default highlight when a cell is pressed.
        grid.setSelector(new ColorDrawable(Color.TRANSPARENT));

        mAdapter = new BaseAdapter() {
            // The first cell is reused because GridView requests position 0 repeatedly while measuring
            private FrameLayout mFirstItemContainer = null;

            @Override
            public void notifyDataSetChanged() {
                // Dropping the cached first cell makes the next request for position 0 build a
                // fresh container.
                mFirstItemContainer = null;
                super.notifyDataSetChanged();
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                FrameLayout container;
                // Position 0 reuses one cached container, while every other position gets a new
                // frame on each call; convertView is not used.
                if (position == 0) {
                    if (mFirstItemContainer == null) {
                        mFirstItemContainer = new FrameLayout(getContext());
                    }
                    container = mFirstItemContainer;
                }
                else {
                    container = new FrameLayout(getContext());
                }
                container.setLayoutParams(new AbsListView.LayoutParams(
                        (int) Math.ceil(getWidth() * 1.0f / mNumberOfColumns), mRowSize));
                Widget widget = mWidgetsByIndex.get(position);
                View view;

                if (widget != null) {
                    widget.createViewIfNeeded();
                    view = widget.getView();
                    if (view != null) {
                        view.setLayoutParams(new FrameLayout.LayoutParams(
                            (int) Math.ceil(getWidth() * 1.0f / mNumberOfColumns), mRowSize));
                    }
                    // A view can have only one parent, so the child is detached from any earlier
                    // container before it is added here; a view already inside this container is
                    // left in place.
                    if (view != null && view.getParent() instanceof ViewGroup && view.getParent() != container) {
                        ((ViewGroup) view.getParent()).removeView(view);
                    }
                    if (view != null && view.getParent() == null) {
                        container.addView(view);
                    }
                }
                else {
                    // A gap in the index range yields an empty cell instead of failing.
                    Log.e(TAG, "Unable to get view for null widget at position " + position);
                    container.removeAllViews();
                }
                return container;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public Object getItem(int position) {
                return mWidgetsByIndex.get(position);
            }

            @Override
            public int getCount() {
                // The count comes from the biggest index, so an index with no widget still takes a
                // cell.
                return mBiggestWidgetIndex + 1;
            }
        };

        grid.setAdapter(mAdapter);
    }

    @Override
    public void onDestroyView()
    {
        // With the adapter gone, onChildrenChanged does nothing until the next onCreateView.
        mAdapter = null;
    }

    @Override
    public void onChildrenChanged() {
        GridView grid = (GridView) getView();
        if (grid != null && mAdapter != null) {
            // The adapter is notified, the cells invalidated and the adapter set again, so the
            // grid rebuilds every cell from the current children.
            mAdapter.notifyDataSetChanged();
            grid.invalidateViews();
            grid.setAdapter(mAdapter);
        }
    }
}
