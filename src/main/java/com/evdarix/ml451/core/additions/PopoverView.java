/*
 * Draws a colored rounded rectangle with a small triangle on its top or bottom edge, holds an
 * optional content view, and places itself next to a target view with the triangle pointing at it.
 * A fixed 25 px band of the height is reserved for the triangle, which is why the constructor adds
 * 25 and layout and pointToView subtract it. pointToView picks the side and offset and stores them
 * in fields, then layoutSubviews reads those fields to place the rectangle, the content and the
 * triangle. release tears down every child view.
 */
package com.evdarix.ml451.core.additions;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.PaintDrawable;
import android.util.Log;

import com.evdarix.ml451.core.additions.object.ExtendedView;

public class PopoverView extends ExtendedView
{
    /**
     * Side that carries the triangle: TOP points up at a target above the popover, BOTTOM points
     * down at a target below it.
     */
    public static final int      TOP            = 1;
    public static final int      BOTTOM         = 2;
    
    /**
     * Horizontal shift of the triangle from the popover's center, set by pointToView when the
     * popover is pushed sideways to stay inside its parent.
     */
    private int                  mTriangleOffset       = 0;
    private int                  mTriangleX            = 0;
    private int                  mTriangleY            = 0;
    private int                  mX                    = 0;
    private int                  mY                    = 0;
    
    private TriangleView         mTriangleView;
    private RoundedRectView      mRoundedRectView;
    private ExtendedView         mContentView;
    /**
     * Used by the inner views to reach the popover's context from their constructors.
     */
    private PopoverView          mSelf = this;
    private int                  mTriangleDirection = TOP;
    private int                  mColor = 0xFFFFFFFF;

    public PopoverView(Context context, int width, int height)
    {
        super(context, width, height + 25);

        mRoundedRectView = new RoundedRectView();
        addView(mRoundedRectView);
        
        mTriangleView = new TriangleView();
        // Set before the BOTTOM call below, so the popover starts with its triangle at the bottom.
        mTriangleView.setDirection(mTriangleDirection);
        addView(mTriangleView);
        
        setColor(Colors.asColor("random"));
        
        setTriangleDirection(BOTTOM);
    }
    
    public void setContentView(ExtendedView contentView)
    {
        // The replaced content view is released; passing the same view again keeps it.
        if((mContentView != null) && (contentView != mContentView))
        {
            mContentView.release();
        }
        
        mContentView = contentView;
        
        if(mContentView != null)
        {
            addView(mContentView);
        }
    }
    
    public void setColor(int color)
    {
        mColor = color;
        
        if(mRoundedRectView != null)
        {
            // The triangle reads mColor each time it draws, so it only needs a redraw.
            mRoundedRectView.mDrawable.getPaint().setColor(mColor);
        }
        
        if(mTriangleView != null)
        {
            mTriangleView.invalidate();
        }
        
        invalidate();
    }
    
    public void setTriangleDirection(int direction)
    {
        mTriangleDirection = direction;
        
        if(mTriangleView != null)
        {
            mTriangleView.setDirection(direction);
        }
        
        invalidate();
    }
    
    /**
     * Places the popover against child in parentView's coordinates. It picks BOTTOM, putting the
     * popover above the child, when its height does not fit below the child's top plus 32 px of
     * padding and that space is also smaller than the space above: parent height 800, child top
     * 600 and popover height 300 give 800 - 600 - 32 = 168 below against 632 above, so BOTTOM.
     */
    public void pointToView(ExtendedView child, ExtendedView parentView)
    {
        Rect    frame = child.getFrameRelativeTo(parentView);
        int     pWidth = (int)parentView.extended().getComputedWidth();
        int     direction = TOP;
        int     sourcePadding = 32; 
        int     width = (int)extended().getComputedWidth();
        int     height = (int)extended().getComputedHeight() - 25;
        int     diffX;
        
        Log.e("451", "FRAME RELATIVE = " + Rects.toString(frame));
        
        if((height > (parentView.extended().getComputedHeight() - frame.top - sourcePadding)) &&
           ((parentView.extended().getComputedHeight() - frame.top - sourcePadding) < (frame.top + sourcePadding)))
        {
            direction = BOTTOM;
        }
        
        setTriangleDirection(direction);
        
        // The triangle aims at the center of the child's frame, and the popover starts
        // horizontally centered on it.
        mTriangleX = (frame.right + frame.left) / 2;
        mTriangleY = (frame.bottom + frame.top) / 2;
        mX = mTriangleX - (width / 2);
        mTriangleOffset = 0;
        
        if(direction == BOTTOM)
        {
            // Above the target, leaving the 25 px triangle band between them.
            mY = mTriangleY - height - 25;
            
            // Only the right edge is checked on this side. With parent width 400, popover width
            // 200 and target center 350, mX is 250 and diffX is -50, so mX becomes 200 and the
            // offset 50, moving the triangle right to stay on the target.
            if((mX + width) > pWidth)
            {
                diffX = pWidth - (mX + width);
                Log.e("451", "FRAME WIDTH = " + pWidth);
                Log.e("451", "mX BEFORE = " + mX);
                Log.e("451", "DIFFX = " + diffX);
                mX += diffX;
                mTriangleOffset -= diffX;
            }
        }
        else
        {
            mY = mTriangleY + 25;
            
            // Only the left edge is checked on this side: a target center of 40 with width 200
            // gives mX -60, then mX 0 and offset -60, moving the triangle left.
            if(mX < 0)
            {
                diffX = -mX;
                mX += diffX;
                mTriangleOffset -= diffX;
            }
        }

        Log.e("451", "mX = " + mX + " mY = " + mY);
        extended().setX(mX).setY(mY);
        
        // The new direction and offset take effect in layoutSubviews.
        requestLayout();
    }
    
    public void dismiss()
    {
        release();
    }
    
    /**
     * Releases the triangle, the rectangle and the content view, then the popover itself; the
     * fields are nulled so a second call skips them.
     */
    @Override
    public boolean release()
    {
        if(mTriangleView != null)
        {
            mTriangleView.release();
            mTriangleView = null;
        }
        
        if(mRoundedRectView != null)
        {
            mRoundedRectView.release();
            mRoundedRectView = null;
        }

        if(mContentView != null)
        {
            mContentView.release();
            mContentView = null;
        }
        
        return super.release();
    }
    
    @Override
    public void layoutSubviews(int parentWidth, int parentHeight)
    {
        super.layoutSubviews(parentWidth, parentHeight);
        
        // With BOTTOM the rectangle and content fill the top and the triangle sits in the bottom
        // 25 px band, 20 px wide and 26 px tall, so it overlaps the rectangle by 1 px; the other
        // branch mirrors this at the top.
        if(mTriangleDirection == BOTTOM)
        {
            mRoundedRectView.extended()
                            .setX(0)
                            .setY(0)
                            .setWidth(parentWidth)
                            .setHeight(parentHeight - 25);
            
            // Subtracting 10 centers the 20 px triangle on the popover's middle plus the offset.
            mTriangleView.extended()
                         .setX((parentWidth / 2) + mTriangleOffset - 10)
                         .setY(parentHeight - 25 - 1)
                         .setWidth(20)
                         .setHeight(26);
        
            if(mContentView != null)
            {
                mContentView.extended()
                            .setX(0)
                            .setY(0)
                            .setWidth(parentWidth)
                            .setHeight(parentHeight - 25);
            }
        }
        else
        {
            mRoundedRectView.extended()
                            .setX(0)
                            .setY(25)
                            .setWidth(parentWidth)
                            .setHeight(parentHeight - 25);
            
            mTriangleView.extended()
                         .setX((parentWidth / 2) + mTriangleOffset - 10)
                         .setY(0)
                         .setWidth(20)
                         .setHeight(26);
        
            if(mContentView != null)
            {
                mContentView.extended()
                            .setX(0)
                            .setY(25)
                            .setWidth(parentWidth)
                            .setHeight(parentHeight - 25);
            }
        }
        
        // The rectangle is raised over the triangle, so the 1 px overlap lies beneath it, and the
        // content goes on top of both.
        mRoundedRectView.bringToFront();
        
        if(mContentView != null)
        {
            mContentView.bringToFront();
        }
    }
    
    /**
     * Fills a triangle in the popover's current color, pointing the way its direction says.
     */
    private class TriangleView extends ExtendedView
    {
        private Paint   mPaint;
        private int     mDirection;
        
        private TriangleView()
        {
            super(mSelf.getContext());
            
            mDirection = TOP;
            mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            
            // Transparent, so only the drawn triangle shows.
            setBackgroundColor(0x00000000);
        }
        
        public void setDirection(int direction)
        {
            mDirection = direction;
            
            invalidate();
        }
    
        @Override
        protected void onDraw(Canvas canvas)
        {
            super.onDraw(canvas);

            mPaint.setColor(mColor);
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setAntiAlias(true);
            
            Path path = new Path();
            
            // BOTTOM puts the base along the top edge and the apex at the bottom middle, pointing
            // down; otherwise the apex is at the top middle, pointing up.
            if(mDirection == BOTTOM)
            {
                path.moveTo(0, 0);
                path.lineTo(extended().getComputedWidth(), 0);
                path.lineTo((int)extended().getComputedWidth() / 2, extended().getComputedHeight());
                path.lineTo(0, 0);
            }
            else
            {
                path.moveTo((int)extended().getComputedWidth() / 2, 0);
                path.lineTo(0, extended().getComputedHeight());
                path.lineTo(extended().getComputedWidth(), extended().getComputedHeight());
                path.lineTo((int)extended().getComputedWidth() / 2, 0);
            }
            
            path.close();
            
            canvas.drawPath(path, mPaint);
        }
        
        @Override
        public void layoutSubviews(int parentWidth, int parentHeight)
        {
            super.layoutSubviews(parentWidth, parentHeight);
            
            // Redraws after layout, since the path is built from the computed size.
            invalidate();
        }
    }

    /**
     * Popover body: a drawable with 10 px rounded corners filled with the popover's color, which
     * setColor changes through this drawable's paint.
     */
    private class RoundedRectView extends ExtendedView
    {
        private PaintDrawable mDrawable;
        
        private RoundedRectView()
        {
            super(mSelf.getContext());
            
            mDrawable = new PaintDrawable();
            mDrawable.getPaint().setColor(mColor);
            mDrawable.getPaint().setAntiAlias(true);
            mDrawable.setCornerRadius(10);
            
            // setBackground exists only from API 16; older platforms throw NoSuchMethodError and
            // fall back to the deprecated setBackgroundDrawable.
            try
            {
                setBackground(mDrawable);
            }
            catch(NoSuchMethodError e)
            {
                setBackgroundDrawable(mDrawable);
            }
        }
    }
}
