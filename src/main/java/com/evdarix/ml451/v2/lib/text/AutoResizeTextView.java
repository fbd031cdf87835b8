package com.evdarix.ml451.v2.lib.text;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * TextView whose text shrinks until it fits its bounds. The size last set with setTextSize is the
 * largest it shows; on each layout after a change of text, size or bounds, the size drops one
 * pixel at a time until the text fits, down to 8 sp.
 */
public class AutoResizeTextView extends TextView
{
    private float mMaxTextSize;
    private float mMinTextSize;
    private boolean mNeedsResize = true;

    public AutoResizeTextView(Context context)
    {
        super(context);
        mMaxTextSize = getTextSize();
        mMinTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 8, getResources().getDisplayMetrics());
    }

    @Override
    public void setTextSize(int unit, float size)
    {
        super.setTextSize(unit, size);
        mMaxTextSize = getTextSize();
        mNeedsResize = true;
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter)
    {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        mNeedsResize = true;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        if (changed || mNeedsResize)
        {
            mNeedsResize = false;
            resizeText(right - left - getCompoundPaddingLeft() - getCompoundPaddingRight(),
                    bottom - top - getCompoundPaddingTop() - getCompoundPaddingBottom());
        }
        super.onLayout(changed, left, top, right, bottom);
    }

    private void resizeText(int width, int height)
    {
        CharSequence text = getText();
        if (text == null || text.length() == 0 || width <= 0 || height <= 0)
        {
            return;
        }
        TextPaint paint = new TextPaint(getPaint());
        float size = mMaxTextSize;
        while (size > mMinTextSize && !fits(text, paint, size, width, height))
        {
            size -= 1;
        }
        // The super call leaves mMaxTextSize as it is.
        super.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.max(size, mMinTextSize));
    }

    private boolean fits(CharSequence text, TextPaint paint, float size, int width, int height)
    {
        paint.setTextSize(size);
        if (getMaxLines() == 1)
        {
            return Layout.getDesiredWidth(text, paint) <= width && paint.getFontSpacing() <= height;
        }
        StaticLayout layout = new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL,
                getLineSpacingMultiplier(), getLineSpacingExtra(), getIncludeFontPadding());
        return layout.getHeight() <= height;
    }
}
