/*
 * Shows a group's child widgets as rows of a ListView, one row for each index from zero up to the
 * biggest child index. createView builds the ListView, and onCreateView adds pending children,
 * sets the scrollbar, removes dividers and installs an adapter that asks each child widget for its
 * view. Child changes reach the list through onChildrenChanged, which refreshes and reattaches
 * that adapter. The scrollbar flag is kept in a field, so a value set before the view exists is
 * applied when it is created.
 */
package com.evdarix.ml451.v2.widgets;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.evdarix.ml451.core.additions.Booleans;
import com.evdarix.ml451.v2.core.constants.InstructionType;
import com.evdarix.ml451.v2.core.debug.Log;
import com.evdarix.ml451.v2.core.interfaces.Instruction;
import com.evdarix.ml451.v2.core.interfaces.Widget;
import com.evdarix.ml451.v2.widgets.base.WidgetGroup;

public class VerticalListWidget extends WidgetGroup {

    public static final boolean DEBUG = true;
    public static final String TAG = "451" + (DEBUG ? "/VerticalListWidget"
                                                    : "");

    private BaseAdapter mAdapter;
    private boolean     mScrollBarEnabled = true;

    @Override
    public View createView() {

        return new ListView(getContext()) {

            @Override
            public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

                // The widget's measuring hook runs before the ListView's own measure, with the
                // same specs.
                onWidgetMeasureInternal(widthMeasureSpec, heightMeasureSpec);
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }

            @Override
            public String toString() {

                return viewToString(this);
            }
        };
    }

    @Override
    public void runInstruction(Instruction instruction) {

        switch (instruction.type) {

            case WIDGET_SET_SCROLLBAR_ENABLED:

                //params: boolean
                mScrollBarEnabled = Booleans.asBoolean(instruction.params[0]);
                // The instruction can arrive before the view exists; onCreateView then applies the
                // stored flag.
                if (mView != null)
                    ((ListView) mView).setVerticalScrollBarEnabled(mScrollBarEnabled);
                break;

            default:
                super.runInstruction(instruction);
        }
    }

    /**
     * Nothing is done here; rows are read from mWidgetsByIndex whenever the adapter is asked.
     */
    @Override
    public void onAddChildAtIndex(int index, Widget widget) {

    }

    @Override
    public void onRemoveChildAtIndex(int index, Widget widget) {

    }

    @Override
    public void onCreateView() {

        addAwaitingChildren();
        ListView lv = (ListView) getView();
        lv.setVerticalScrollBarEnabled(mScrollBarEnabled);
        // A null divider with zero height leaves rows touching, so any spacing comes from the
        // child views.
        lv.setDivider(null);
        lv.setDividerHeight(0);

        destroyUnusedViewsPeriodically();

        mAdapter = new BaseAdapter() {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                Widget widget = mWidgetsByIndex.get(position);
                View view = null;
                if (widget!= null) {
                    widget.createViewIfNeeded();
                    view = widget.getView();
                    // Each row spans the full width and keeps the child's own height, so a child
                    // 120 high becomes a row of MATCH_PARENT by 120.
                    AbsListView.LayoutParams params = new AbsListView.LayoutParams(
                              AbsListView.LayoutParams.MATCH_PARENT,
                              view.getLayoutParams().height);
                    view.setLayoutParams(params);
                } else {
                    // A gap in the indices reaches here and gets an empty row of zero height.
                    Log.e(TAG, "Unable to get view for null widget at position " + position);
                    view = new View(parent.getContext());
                    view.setLayoutParams(new AbsListView.LayoutParams(
                              AbsListView.LayoutParams.MATCH_PARENT, 0));
                }
                return view;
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

                // Children at indices 0 and 3 give four rows, with rows 1 and 2 empty.
                return mBiggestWidgetIndex + 1;
            }
        };
        lv.setAdapter(mAdapter);
    }

    @Override
    public void onDestroyView() {

        // With the adapter gone, onChildrenChanged does nothing until onCreateView builds a new
        // one.
        mAdapter = null;
    }

    @Override
    public void onChildrenChanged() {

        ListView lv = (ListView) getView();
        if (lv!= null && mAdapter != null) {
            mAdapter.notifyDataSetChanged();
            lv.invalidateViews();
            // Setting the adapter again makes the ListView rebuild its rows from the adapter.
            lv.setAdapter(mAdapter);
        }
    }
}
