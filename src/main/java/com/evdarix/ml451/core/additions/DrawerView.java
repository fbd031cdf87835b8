/*
 * Lays out a drawer with two stacked containers, an inside one and an outside one drawn above it,
 * each holding at most one caller-supplied view. A side name chooses which edge the drawer belongs
 * to, and the offset object is resolved into pixels against the matching dimension during layout.
 * The result is cached in mComputedOffset and recomputed only when the size changes.
 */
package com.evdarix.ml451.core.additions;

import android.content.Context;

import com.evdarix.ml451.core.additions.object.ExtendedView;

public class DrawerView extends ExtendedView {
    public static final int POSITION_TOP = 1;
    public static final int POSITION_RIGHT = 2;
    public static final int POSITION_BOTTOM = 3;
    public static final int POSITION_LEFT = 4;
    protected ExtendedView mOutsideContainer;
    protected ExtendedView mInsideContainer;
    /**
     * Kept as given and resolved only in getComputedOffset, so a change to it takes effect on the
     * next size change.
     */
    protected Object mOffset;
    protected int mPosition;
    protected int mComputedOffset;
    protected ExtendedView mViewInside;
    protected ExtendedView mViewOutside;

    protected int mLastWidth = 0;
    protected int mLastHeight = 0;

    public DrawerView(Context context, String position, Object offset) {
        super(context);
        // Any name other than the four sides, including null, falls back to the top.
        if ("top".equals(position))
            this.mPosition = POSITION_TOP;
        else if ("right".equals(position))
            this.mPosition = POSITION_RIGHT;
        else if ("bottom".equals(position))
            this.mPosition = POSITION_BOTTOM;
        else if ("left".equals(position))
            this.mPosition = POSITION_LEFT;
        else
            this.mPosition = POSITION_TOP;
        this.mOffset = offset;
        this.mInsideContainer = new ExtendedView(context);
        this.mOutsideContainer = new ExtendedView(context);
        this.addView(mInsideContainer);
        this.addView(mOutsideContainer);
        // Keeps the outside container drawn above the inside one.
        this.mOutsideContainer.bringToFront();
    }
    
    public void setViewInside(ExtendedView inside) {
        // Replacing detaches the previous view; passing the current view again does nothing, and
        // null just removes it.
        if (this.mViewInside != null && this.mViewInside != inside) this.mViewInside.removeFromParent();
        if (inside != null && inside != this.mViewInside) this.mInsideContainer.addView(inside);
        this.mViewInside = inside;
    }
    
    public void setViewOutside(ExtendedView outside) {
        if (this.mViewOutside != null && this.mViewOutside != outside) this.mViewOutside.removeFromParent();
        if (outside != null && outside != this.mViewOutside) this.mOutsideContainer.addView(outside);
        this.mViewOutside = outside;
    }

    @Override
    public void layoutSubviews(int width, int height) {
        super.layoutSubviews(width, height);
        // Width and height start at 0, so the first layout at a real size always computes the
        // offset.
        if (this.mLastWidth != width || this.mLastHeight != height) {
            this.mLastWidth = width;
            this.mLastHeight = height;
            this.mComputedOffset = this.getComputedOffset(width, height);
        }
    }
    
    protected int getComputedOffset(int width, int height) {
        // The offset resolves against height for top and bottom, and against width for right and
        // left.
        if (this.mPosition == POSITION_TOP || this.mPosition == POSITION_BOTTOM)
            return Math.round(Numbers.asFloat(this.mOffset, height));
        return Math.round(Numbers.asFloat(this.mOffset, width));        
    }
}
