/*
 * Stand-in for JazzyViewPager (com.jfeinstein.jazzyviewpager), which no registry here serves: a
 * support ViewPager that turns its pages while they slide. Only the tablet effect is drawn (the
 * two pages in view turn about their vertical axis); Standard slides them flat.
 */
package com.jfeinstein.jazzyviewpager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

public class JazzyViewPager extends ViewPager {

    public enum TransitionEffect {
        Standard, Tablet
    }

    private static final float TABLET_ANGLE = 30;

    private final Map<Integer, Object> mObjects = new HashMap<Integer, Object>();
    private TransitionEffect mEffect = TransitionEffect.Standard;

    public JazzyViewPager(Context context) {
        super(context);
    }

    public void setTransitionEffect(TransitionEffect effect) {
        mEffect = effect;
    }

    /** Tells the pager which page object (from instantiateItem) sits at the position. */
    public void setObjectForPosition(Object object, int position) {
        mObjects.put(position, object);
    }

    @Override
    protected void onPageScrolled(int position, float offset, int offsetPixels) {
        if (mEffect == TransitionEffect.Tablet) {
            turn(findViewForPosition(position), TABLET_ANGLE * offset);
            turn(findViewForPosition(position + 1), -TABLET_ANGLE * (1 - offset));
        }
        super.onPageScrolled(position, offset, offsetPixels);
    }

    private View findViewForPosition(int position) {
        Object object = mObjects.get(position);
        for (int i = 0; object != null && i < getChildCount(); i++) {
            if (getAdapter().isViewFromObject(getChildAt(i), object)) {
                return getChildAt(i);
            }
        }
        return null;
    }

    private static void turn(View page, float angle) {
        if (page != null) {
            page.setPivotX(page.getWidth() / 2f);
            page.setPivotY(page.getHeight() / 2f);
            page.setRotationY(angle);
        }
    }
}
