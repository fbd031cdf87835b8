/*
 * Displays a number as large bold black text, centered and drawn at 25% opacity, over a background
 * color from Colors.asColor with "random".
 */
package com.evdarix.ml451.core.additions;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.widget.TextView;

import com.evdarix.ml451.core.additions.object.ExtendedView;

public class NumberView extends ExtendedView
{
    private TextView mTextView;
    private int      mNumber;
    
    public NumberView(Context context, int nb)
    {
        super(context);

        // Only read here to set the label text; changing it later would not update the view.
        mNumber = nb;
        
        mTextView = new TextView(context);
        mTextView.setGravity(android.view.Gravity.CENTER);
        mTextView.setTextColor(Color.BLACK);
        setBackgroundColor(Colors.asColor("random"));
        mTextView.setText(mNumber + "");
        mTextView.setTextSize(30f);
        mTextView.setAlpha(0.25f);
        mTextView.setTypeface(Typeface.DEFAULT_BOLD);
        addView(mTextView);
    }
}
