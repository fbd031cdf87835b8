/*
 * Base touch listener that keeps a spacing value and a current page index, both 0 at first;
 * subclasses implement stop.
 */
package com.evdarix.ml451.core.additions;

import android.view.View;

public abstract class ScrollPager implements View.OnTouchListener
{
    protected int mSpacing;
    protected int mCurrPage;
    
    public ScrollPager()
    {
        mSpacing = 0;
        mCurrPage = 0;
    }
    
    public void setSpacing(int spacing)
    {
        mSpacing = spacing;
    }
    
    public abstract void stop();
}
