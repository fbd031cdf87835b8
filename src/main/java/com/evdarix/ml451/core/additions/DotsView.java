/*
 * Draws a single dot: a filled circle with a 3-pixel outline, centered in the view's computed
 * size, on a transparent background. Colors changed through the setters do not trigger a redraw
 * themselves. They show on the next onDraw, which layoutSubviews forces with invalidate.
 */
package com.evdarix.ml451.core.additions;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.evdarix.ml451.core.additions.object.ExtendedView;

public class DotsView extends ExtendedView {
    private static final String TAG = "451";
    private Paint mPaintStroke;
    private Paint mPaintFill;
    private int mFillColor = Color.RED;
    private int mStrokeColor = Color.BLACK;


    public DotsView(Context context) {
        super(context);
        mPaintStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaintFill = new Paint(Paint.ANTI_ALIAS_FLAG);

        setBackgroundColor(Color.TRANSPARENT);
    }


    public void setColor(int color) {
        mFillColor = color;
    }


    public void setOutlineColor(int color) {
        mStrokeColor = color;
    }

    @Override
    public void layoutSubviews(int w, int h) {
        super.layoutSubviews(w, h);
        invalidate();
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        mPaintFill.setStyle(Paint.Style.FILL);
        mPaintFill.setColor(mFillColor);
        // The radius is half the computed width minus 3, and height is ignored. A width of 40
        // gives a radius of 17, and the 3-pixel stroke centered on it reaches 18.5, inside the
        // 20-pixel half width.
        canvas.drawCircle(extended().getComputedWidth() / 2.0f,
                extended().getComputedHeight() / 2.0f,
                (extended().getComputedWidth()) / 2.0f - 3.0f,
                mPaintFill);

        // Drawn after the fill so the outline sits on top of it.
        mPaintStroke.setStyle(Paint.Style.STROKE);
        mPaintStroke.setColor(mStrokeColor);
        mPaintStroke.setStrokeWidth(3);
        canvas.drawCircle(extended().getComputedWidth() / 2.0f,
                extended().getComputedHeight() / 2.0f,
                (extended().getComputedWidth()) / 2.0f - 3.0f,
                mPaintStroke);
    }
}
