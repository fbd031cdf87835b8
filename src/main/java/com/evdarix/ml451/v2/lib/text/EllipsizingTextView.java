/*
 * Text set from outside is saved as the full text in onTextChanged. Each layout that is changed,
 * or that follows new text, trims that full text to the available height and sets the result.
 * mSettingEllipsizedText marks that setText so it does not replace the saved full text.
 */
package com.evdarix.ml451.v2.lib.text;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.widget.TextView;

/**
 * Multi-line TextView that shows as many whole lines of its text as its height holds and ends the
 * last one with an ellipsis. The full text is kept, so a taller view shows more of it again.
 */
public class EllipsizingTextView extends TextView
{
    private static final String ELLIPSIS = "\u2026";

    private CharSequence mFullText = "";
    /**
     * True from a text change until the next ellipsize.
     */
    private boolean mIsStale = true;
    private boolean mSettingEllipsizedText = false;

    public EllipsizingTextView(Context context)
    {
        super(context);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter)
    {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        if (!mSettingEllipsizedText)
        {
            mFullText = text;
            mIsStale = true;
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);
        if (changed || mIsStale)
        {
            mIsStale = false;
            ellipsize(right - left - getCompoundPaddingLeft() - getCompoundPaddingRight(),
                    bottom - top - getCompoundPaddingTop() - getCompoundPaddingBottom());
        }
    }

    private void ellipsize(int width, int height)
    {
        if (width <= 0 || height <= 0)
        {
            return;
        }
        CharSequence text = mFullText;
        Layout layout = createLayout(text, width);
        int lines = 0;
        // Counts the lines whose bottom fits: with height 50 and line bottoms 20, 40, 60 it stops
        // at 2.
        while (lines < layout.getLineCount() && layout.getLineBottom(lines) <= height)
        {
            lines++;
        }
        // At least one line is shown even when the first is taller than the view.
        lines = Math.max(1, lines);
        if (layout.getLineCount() > lines)
        {
            String shown = text.subSequence(0, layout.getLineEnd(lines - 1)).toString().trim();
            // Drops one character at a time, trimming spaces, until the text plus the ellipsis
            // wraps into no more lines than were counted.
            while (shown.length() > 0 && createLayout(shown + ELLIPSIS, width).getLineCount() > lines)
            {
                shown = shown.substring(0, shown.length() - 1).trim();
            }
            text = shown + ELLIPSIS;
        }
        // Skips setText, and the new layout it requests, when the shown text is already right.
        if (!TextUtils.equals(text, getText()))
        {
            mSettingEllipsizedText = true;
            setText(text);
            mSettingEllipsizedText = false;
        }
    }

    private Layout createLayout(CharSequence text, int width)
    {
        return new StaticLayout(text, getPaint(), width, Layout.Alignment.ALIGN_NORMAL,
                getLineSpacingMultiplier(), getLineSpacingExtra(), getIncludeFontPadding());
    }
}
