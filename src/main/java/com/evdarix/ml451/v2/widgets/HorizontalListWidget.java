/*
 * Shows a group of child widgets as a horizontally scrolling HListView, where each list position
 * maps to the child widget stored at that index. createView builds the list. onCreateView then
 * attaches pending children, configures the list and installs an adapter that builds each child's
 * view when the list asks for that position. onChildrenChanged refreshes that adapter, and
 * onDestroyView drops it, so later refreshes do nothing until the view is configured again. The
 * scrollbar flag is kept in a field so a value set before the view exists is still applied during
 * configuration.
 */
package com.evdarix.ml451.v2.widgets;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.evdarix.ml451.core.additions.Booleans;
import com.evdarix.ml451.v2.core.debug.Log;
import com.evdarix.ml451.v2.core.interfaces.Instruction;
import com.evdarix.ml451.v2.core.interfaces.Widget;
import com.evdarix.ml451.v2.widgets.base.WidgetGroup;

import it.sephiroth.android.library.widget.AbsHListView;
import it.sephiroth.android.library.widget.HListView;

public class HorizontalListWidget extends WidgetGroup
{
    public static final boolean DEBUG = true;

    public static final String TAG = "451/HorizontalListWidget";


    /*** FIELDS ***/

    private BaseAdapter mAdapter;

    /**
     * Defaults to true and is read in onCreateView; the WIDGET_SET_SCROLLBAR_ENABLED instruction
     * overwrites it.
     */
    private boolean mScrollBarEnabled = true;


    /*** METHODS : INTERFACE ***/

    /**
     * Create view
     *
     * @return View
     */
    @Override
    public View createView()
    {
        return new HListView(getContext())
        {
            @Override
            public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
            {
                // Lets the widget handle the incoming measure specs before the list measures
                // itself with the same specs.
                HorizontalListWidget.this.onWidgetMeasureInternal(widthMeasureSpec, heightMeasureSpec);
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }


            @Override
            public String toString()
            {
                return HorizontalListWidget.this.viewToString(this);
            }
        };
    }

    /**
     * Run instruction
     *
     * @param instruction Instruction
     */
    @Override
    public void runInstruction(final Instruction instruction)
    {
        switch (instruction.type)
        {
            case WIDGET_SET_SCROLLBAR_ENABLED:
                // Stored first so the value survives until onCreateView when no view exists yet;
                // it is pushed to the list straight away only if the view is already built.
                mScrollBarEnabled = Booleans.asBoolean(instruction.params[0]);
                if (mView != null)
                    ((HListView) mView).setHorizontalScrollBarEnabled(mScrollBarEnabled);
                break;

            default:
                super.runInstruction(instruction);
                break;
        }
    }

    /**
     * On add child at index
     *
     * @param index  Index
     * @param widget Widget
     */
    @Override
    public void onAddChildAtIndex(final int index, final Widget widget)
    {

    }

    /**
     * On remove child at index
     *
     * @param index  Index
     * @param widget Widget
     */
    @Override
    public void onRemoveChildAtIndex(final int index, final Widget widget)
    {

    }

    /**
     * On create view
     */
    @Override
    public void onCreateView()
    {
        addAwaitingChildren();

        final HListView listView = (HListView) getView();
        listView.setHorizontalScrollBarEnabled(mScrollBarEnabled);
        // Removing the divider and its width lets children sit edge to edge.
        listView.setDivider(null);
        listView.setDividerWidth(0);

        destroyUnusedViewsPeriodically();

        mAdapter = new BaseAdapter()
        {
            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                View view = null;

                // Child indices may have gaps, so an empty index returns null here and falls to
                // the placeholder branch.
                final Widget widget = mWidgetsByIndex.get(position);
                if (widget != null)
                {
                    // Ensures the child has a view before reading it, so children are built as the
                    // list requests their positions.
                    widget.createViewIfNeeded();
                    view = widget.getView();

                    // WIDTH FIXED / HEIGHT FILL PARENT
                    view.setLayoutParams(new AbsHListView.LayoutParams(view.getLayoutParams().width, ViewGroup.LayoutParams.MATCH_PARENT));
                }
                else
                {
                    Log.e(TAG, "Unable to get view for null widget at position " + position);
                    // A zero-width placeholder fills the slot without showing anything, keeping
                    // positions aligned with widget indices.
                    view = new View(parent.getContext());
                    view.setLayoutParams(new AbsHListView.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT));
                }

                return view;
            }

            @Override
            public long getItemId(int position)
            {
                // Each position stands for one widget index, so the position itself serves as the
                // row id.
                return position;
            }

            @Override
            public Object getItem(int position)
            {
                return mWidgetsByIndex.get(position);
            }

            // Example: with children at indices 0 and 3, the count is 4, and positions 1 and 2
            // render placeholders.
            @Override
            public int getCount()
            {
                return mBiggestWidgetIndex + 1; // one slot per index, from 0 to the biggest widget index
            }
        };

        listView.setAdapter(mAdapter);
    }

    @Override
    public void onDestroyView()
    {
        // With no adapter, onChildrenChanged skips refreshing until onCreateView installs a new
        // one.
        mAdapter = null;
    }

    @Override
    public void onChildrenChanged()
    {
        final HListView listView = (HListView) getView();
        if (listView != null && mAdapter != null)
        {
            // Notifying, invalidating and setting the adapter again rebuilds the visible rows from
            // the current index map rather than reusing old row views.
            mAdapter.notifyDataSetChanged();
            listView.invalidateViews();
            listView.setAdapter(mAdapter);
        }
    }
}
