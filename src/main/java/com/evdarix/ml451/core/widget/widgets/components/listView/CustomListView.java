/*
 * Wraps a horizontal HListView and keeps the selected index here and in the adapter in step. It
 * fires "change" on the owning widget when a tap or move picks a new item. setStrings must run
 * before move or any tap, since it sets mTexts and the adapter they use.
 */
package com.evdarix.ml451.core.widget.widgets.components.listView;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.evdarix.ml451.core.additions.Maps;

import it.sephiroth.android.library.widget.AdapterView;
import it.sephiroth.android.library.widget.HListView;

import java.util.List;
import java.util.Map;

public class CustomListView extends FrameLayout {
    HListView           mListView;
    Map<String, Object> mParams;
    ListViewWidgetView  mlistViewWidgetView;
    List<String> mTexts;
    /**
     * Starts at 0, matching the adapter's initial selection.
     */
    int mSelected = 0;

    public CustomListView(Context context, ListViewWidgetView listViewWidgetView, Map<String, Object> params) {
        super(context);

        mListView = new HListView(context);
        mParams = params;
        mlistViewWidgetView = listViewWidgetView;

        mListView.setHorizontalScrollBarEnabled(true);
        addView(mListView);
        initOnClickListener();
    }

    public void move(Object page) {
        int mPage;

        // A String must parse as an integer; any other value must be a Number, or the cast
        // throws.
        if (page instanceof String) {
            mPage = Integer.parseInt((String) page);
        } else {
            mPage = ((Number) page).intValue();
        }

        // Ignored when unchanged or past the end. Example with 5 items: move(5) does nothing,
        // while move("3") from 0 fires change with item 3 and items 5.
        if (mPage != mSelected && mPage < mTexts.size()) {
            mlistViewWidgetView.triggerWidgetEvent("change", Maps.asMap(new Object[]{
                    "item", mPage,
                    "items", mTexts.size()
            }));

            // The event fires before the selection state changes.
            mSelected = mPage;
            ((CustomListAdapter) mListView.getAdapter()).setSelected(mPage);
            // Redraws visible items so the new selection colors show.
            mListView.invalidateViews();
        }
    }

    public void setStrings(Map<String, Object> params) {
        // "source" must be a List of Strings; the cast is unchecked.
        mTexts = (List<String>) params.get("source");
        CustomListAdapter adapter = new CustomListAdapter(getContext(), mTexts, params);
        mListView.setAdapter(adapter);
    }

    private void initOnClickListener() {
        AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // Tapping the item that is already selected fires nothing.
                if (position != mSelected) {
                    mlistViewWidgetView.triggerWidgetEvent("change", Maps.asMap(new Object[]{
                            "item", position,
                            "items", mTexts.size()
                    }));

                    mSelected = position;
                    ((CustomListAdapter) mListView.getAdapter()).setSelected(position);
                    mListView.invalidateViews();
                }
            }
        };

        mListView.setOnItemClickListener(onItemClickListener);
    }

}
