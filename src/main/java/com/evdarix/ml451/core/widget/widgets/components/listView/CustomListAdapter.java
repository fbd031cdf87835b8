/*
 * Supplies one TextView per string to a horizontal list. The item whose position equals the
 * selected index uses the selected colors, and all others use the normal colors. Font, text size
 * and padding come from the same parameter map. getItem returns null and each id is its position.
 */
package com.evdarix.ml451.core.widget.widgets.components.listView;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evdarix.ml451.core.additions.Colors;
import com.evdarix.ml451.core.additions.Margins;
import com.evdarix.ml451.core.additions.Typefaces;
import org.apache.commons.lang.math.NumberUtils;

import it.sephiroth.android.library.widget.AbsHListView;

import java.util.List;
import java.util.Map;

public class CustomListAdapter extends BaseAdapter {
    Context mContext;
    List<String> mTexts;
    private int mSelected = 0;

    private Map<String, Object> mParams;

    public CustomListAdapter(Context context, List<String> texts, Map<String, Object> params) {
        mTexts = texts;
        mContext = context;
        mParams = params;
    }

    @Override
    public int getCount() {
        return mTexts.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        // Views may be recycled, so colors and text are set again on every call and a reused view
        // does not keep the old selection look.
        if(view == null) {
            view = new TextView(mContext);
        }
        int backgroundColor;
        int textColor;
        if (mSelected == position) {
            // Defaults are black background with white text when selected, and white background
            // with black text otherwise.
            backgroundColor = mParams.get("selected_background") != null ? Colors.asColor(mParams.get("selected_background")) : Color.BLACK;
            textColor = mParams.get("selected_color") != null ? Colors.asColor(mParams.get("selected_color")) : Color.WHITE;

            ((TextView) view).setBackgroundColor(backgroundColor);
            ((TextView) view).setTextColor(textColor);
        } else {
            backgroundColor = mParams.get("background") != null ? Colors.asColor(mParams.get("background")) : Color.WHITE;
            textColor = mParams.get("color") != null ? Colors.asColor(mParams.get("color")) : Color.BLACK;

            ((TextView) view).setBackgroundColor(backgroundColor);
            ((TextView) view).setTextColor(textColor);
        }
        ((TextView) view).setText(mTexts.get(position));

        AbsHListView.LayoutParams params = new AbsHListView.LayoutParams(
                AbsHListView.LayoutParams.MATCH_PARENT,
                AbsHListView.LayoutParams.MATCH_PARENT
        );

        if (mParams.containsKey("font")) {
            Typeface font = Typefaces.asTypeface((String) mParams.get("font"));
            ((TextView) view).setTypeface(font);
        }

        // "size" must be present as a Number or a numeric String; when absent, size is null and
        // the floatValue call below throws. setTextSize(float) reads the value in sp.
        Number size;
        Object o = mParams.get("size");
        if (o instanceof String) {
            size = NumberUtils.createNumber((String) o);
        } else {
            size = ((Number) o);
        }
        ((TextView) view).setTextSize(size.floatValue());

        if (mParams.containsKey("text_padding")) {
            // Values are applied as left, top, right, bottom, cast to int.
            float[] padding = Margins.asMargins(Margins.scaledMargins(mParams.get("text_padding")));

            view.setPadding((int) padding[0], (int) padding[1], (int) padding[2], (int) padding[3]);
        }

        // Each item fills the list in both directions.
        view.setLayoutParams(params);

        return view;
    }

    // Marks the item at this position as selected; it is drawn with the selected colors.
    public void setSelected(int selected) {
        mSelected = selected;
    }
}
