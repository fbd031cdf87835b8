/*
 * Builds a drop-down selector on a Spinner whose items come from a string list, with item text
 * styled by the color, font and gravity held in the widget. runInstruction records those settings
 * and the source list, and createView reads them once when it builds the adapter. Instructions
 * that arrive after createView therefore don't restyle a spinner that already exists. A change of
 * selection is forwarded as an item-change event carrying the chosen position, and instructions
 * this class doesn't handle go to BaseWidget.
 */
package com.evdarix.ml451.v2.widgets;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.evdarix.ml451.core.additions.Colors;
import com.evdarix.ml451.core.additions.Typefaces;
import com.evdarix.ml451.v2.core.constants.InstructionType;
import com.evdarix.ml451.v2.core.interfaces.Instruction;
import com.evdarix.ml451.v2.widgets.base.BaseWidget;

import java.util.ArrayList;
import java.util.List;

public class SelectWidget extends BaseWidget {

    /**
     * Stays null until a WIDGET_SET_SOURCE instruction arrives; createView then falls back to an
     * empty list so the adapter always gets a non-null list.
     */
    private List<String> mSource;
    protected int mTextColor = Color.BLACK;
    protected int mTextGravity = Gravity.CENTER;
    protected String mFontName = null;

    public View createView() {
        Spinner spinner = new Spinner(getContext()) {

            @Override
            public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // Called with the same measure specs before the Spinner measures itself.
                onWidgetMeasureInternal(widthMeasureSpec, heightMeasureSpec);
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }

            @Override
            public String toString() {
                return viewToString(this);
            }
        };

        List<String> adapterSource;
        if (mSource != null) {
            adapterSource = mSource;
        } else {
            adapterSource = new ArrayList<String>();
        }

        // The adapter copies color, font and gravity at construction, so later changes to these
        // fields reach only spinners built afterwards.
        ArrayAdapter<String> adapter = new CustomArrayAdapter<String>(getContext(),
                adapterSource, mTextColor, mFontName, mTextGravity);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                emitOnItemChangeEvent(position);
            }

            // No event is emitted when the selection becomes empty, for example with an empty
            // source list.
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Force a transparent background on the spinner
        spinner.setBackgroundColor(Color.TRANSPARENT);

        return spinner;
    }

    public void onCreateView() {

    }

    public void onDestroyView() {

    }

    public void runInstruction(Instruction instruction) {
        switch (instruction.type) {
            case WIDGET_SET_COLOR:
                mTextColor = Colors.asColor(instruction.params[0]);
                break;

            case WIDGET_SET_FONT:
                mFontName = (String) instruction.params[0];
                break;

            case WIDGET_SET_ALIGNMENT_LEFT:
                mTextGravity = Gravity.LEFT;
                break;

            case WIDGET_SET_ALIGNMENT_RIGHT:
                mTextGravity = Gravity.RIGHT;
                // also handed on to the base widget
                super.runInstruction(instruction);
                break;

            case WIDGET_SET_ALIGNMENT_CENTER:
                mTextGravity = Gravity.CENTER;
                break;

            case WIDGET_SET_SOURCE:
                // Unchecked cast: a param that is not a List fails here with ClassCastException,
                // while the element types are only met when the adapter renders them.
                mSource = (List<String>) instruction.params[0];
                break;

            default:
                super.runInstruction(instruction);
        }
    }

    /**
     * Only getView is overridden, so the styling applies to the closed spinner's item; drop-down
     * rows from getDropDownView keep the stock dropdown layout's look.
     */
    static class CustomArrayAdapter<T> extends ArrayAdapter<T> {

        private int mTextColor;
        private String mFontName;
        private int mTextGravity;

        public CustomArrayAdapter(Context ctx, List<T> objects, int color, String fontName, int textGravity) {
            super(ctx, android.R.layout.simple_spinner_item, objects);
            mTextColor = color;
            mFontName = fontName;
            mTextGravity = textGravity;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            // The framework simple_spinner_item layout exposes its TextView under
            // android.R.id.text1.
            TextView text = (TextView) view.findViewById(android.R.id.text1);
            text.setTextColor(mTextColor);
            // With no font set, the layout's default typeface is left as it is.
            if (mFontName != null) {
                text.setTypeface(Typefaces.asTypeface(mFontName));
            }
            text.setGravity(mTextGravity);
            return view;
        }
    }
}
