/*
 * createView builds a ViewPager whose measure step first runs the widget's own measure hook.
 * onCreateView adds the waiting children, sets the offscreen limit from mOffScreenPreload rounded
 * to an int, and installs an adapter that maps each position to the child at that index and
 * reports selections through emitOnPageChangeEvent. onChildrenChanged refreshes the adapter while
 * the view exists, and onDestroyView drops it.
 */
package com.evdarix.ml451.v2.widgets;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.evdarix.ml451.v2.core.interfaces.Widget;
import com.evdarix.ml451.v2.widgets.base.WidgetGroup;

/**
 * Group widget that shows its children as the pages of a ViewPager, one child per page, in index
 * order. The current item instructions turn the pages, and each page change is emitted.
 */
public class HorizontalPagerWidget extends WidgetGroup {
    public static final String TAG = "451/HorizontalPagerWidget";
    public static final boolean DEBUG = true;

    /**
     * Null before onCreateView and after onDestroyView; onChildrenChanged does nothing while it is
     * null.
     */
    private PagerAdapter mAdapter = null;

    @Override
    protected View createView() {
        return new ViewPager(getContext()) {
            @Override
            public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                onWidgetMeasureInternal(widthMeasureSpec, heightMeasureSpec);
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }

            @Override
            public String toString() {
                return viewToString(this);
            }
        };
    }

    @Override
    public void onCreateView() {
        ViewPager pager = (ViewPager) getView();

        addAwaitingChildren();
        destroyUnusedViewsPeriodically();

        // Pages kept on each side of the current one
        pager.setOffscreenPageLimit(Math.round(mOffScreenPreload));
        mAdapter = new PagerAdapter() {
            @Override
            public int getCount() {
                // The page count is the child count, while each page is looked up by its index in
                // mWidgetsByIndex.
                return getNumberOfChildren();
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // An empty index gets a blank page.
                Widget widget = mWidgetsByIndex.get(position);
                View view;
                if (widget != null) {
                    widget.createViewIfNeeded();
                    view = widget.getView();
                    ViewParent parent = view.getParent();
                    // A View can have only one parent, so a view still held by another parent is
                    // detached before the pager adds it.
                    if (parent != null && parent != container) {
                        ((ViewGroup) parent).removeView(view);
                    }
                } else {
                    view = new View(container.getContext());
                }
                if (view.getParent() == null) {
                    container.addView(view);
                }
                return view;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // Only detaches the view; the widget keeps it, and a later instantiateItem
                // reattaches it.
                container.removeView((View) object);
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public int getItemPosition(Object object) {
                // Every page is rebuilt when the children change.
                return POSITION_NONE;
            }
        };
        pager.setAdapter(mAdapter);
        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                emitOnPageChangeEvent(position);
            }
        });
    }

    @Override
    public void onDestroyView() {
        mAdapter = null;
    }

    @Override
    public void onChildrenChanged() {
        if (getView() != null && mAdapter != null) {
            // Together with POSITION_NONE, this makes the pager drop and rebuild every page.
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onAddChildAtIndex(int index, Widget child) {

    }

    @Override
    public void onRemoveChildAtIndex(int index, Widget child) {

    }

    /**
     * ViewPager clamps the index to its pages, so an out-of-range value lands on the first or last
     * page.
     */
    @Override
    public void setCurrentItem(int currentItem, boolean scroll) {
        ((ViewPager) getView()).setCurrentItem(currentItem, scroll);
    }

    @Override
    public void moveToNextItem(boolean scroll) {
        // On the last of 5 pages, index 4 plus 1 is clamped back to 4, so the pager stays where it
        // is.
        setCurrentItem(((ViewPager) getView()).getCurrentItem() + 1, scroll);
    }

    @Override
    public void moveToPreviousItem(boolean scroll) {
        setCurrentItem(((ViewPager) getView()).getCurrentItem() - 1, scroll);
    }
}
