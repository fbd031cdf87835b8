/*
 * Shows the group's child widgets as a FancyCoverFlow carousel. An adapter reads items straight
 * from the group's index map, wrapping each child view in a reusable container. A click on an item
 * emits a click event for that child through the Bridge. Setup leaves the view invisible and posts
 * a delayed refresh that sets a reload flag and asks for layout. The next measure pass reloads the
 * adapter, shows the view and, when its event flag is true, schedules another refresh.
 */
package com.evdarix.ml451.v2.widgets;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import at.technikum.mti.fancycoverflow.FancyCoverFlow;
import at.technikum.mti.fancycoverflow.FancyCoverFlowAdapter;

import com.evdarix.ml451.v2.Bridge;
import com.evdarix.ml451.v2.core.constants.InstructionType;
import com.evdarix.ml451.v2.core.debug.Log;
import com.evdarix.ml451.v2.core.interfaces.Widget;
import com.evdarix.ml451.v2.widgets.base.WidgetGroup;

public class CoverFlowWidget extends WidgetGroup {
    public static final String TAG = "451/CoverflowWidget";
    public static final boolean DEBUG = true;
    /**
     * Exists only between onCreateView and onDestroyView. Every adapter use checks it for null.
     */
    private FancyCoverFlowAdapter mAdapter = null;
    /**
     * Set by the delayed refresh and cleared on the next measure that reloads the adapter.
     */
    private boolean mShouldReloadFromAdapter = false;

    /**
     * Re-setting the adapter after notifying makes the carousel rebuild its items from the current
     * children.
     */
    @Override
    public void onChildrenChanged() {
        FancyCoverFlow coverFlow = (FancyCoverFlow) getView();
        if (coverFlow != null && mAdapter != null) {
            mAdapter.notifyDataSetChanged();
            coverFlow.setAdapter(mAdapter);
        }
    }

    @Override
    public void onCreateView() {
        FancyCoverFlow coverFlow = (FancyCoverFlow) getView();

        destroyUnusedViewsPeriodically();
        addAwaitingChildren();

        coverFlow.setUnselectedAlpha(1.0f);
        coverFlow.setUnselectedSaturation(0.0f);
        coverFlow.setUnselectedScale(0.5f);
        coverFlow.setMaxRotation(45);
        coverFlow.setScaleDownGravity(0.2f);
        // A maximum distance means every item, however far from the centre, gets the unselected
        // scaling and rotation.
        coverFlow.setActionDistance(Integer.MAX_VALUE);
        mAdapter = new FancyCoverFlowAdapter() {
            @Override
            public int getCount() {
                return getNumberOfChildren();
            }

            @Override
            public Integer getItem(int i) {
                return i;
            }

            @Override
            public long getItemId(int i) {
                return i;
            }

            @Override
            public View getCoverFlowItem(int i, View reuseableView, ViewGroup parent) {
                // Items come from the index map by position, so getCount and this lookup must
                // agree on the same children.
                Widget widget = mWidgetsByIndex.get(i);
                // The cast relies on every view this adapter returns being a
                // CoverFlowItemContainer.
                CoverFlowItemContainer defaultView = (CoverFlowItemContainer) reuseableView;
                if (defaultView == null) {
                    defaultView = new CoverFlowItemContainer(parent.getContext());
                }
                else {
                    // A recycled container still holds the previous item's child, so it is emptied
                    // before reuse.
                    defaultView.removeAllViews();
                }

                if (widget != null) {
                    widget.createViewIfNeeded();
                    View childView = widget.getView();
                    // A view can have only one parent. A child still attached to another container
                    // is detached first, or addView would throw.
                    ViewParent viewParent = childView.getParent();
                    if (viewParent != null && viewParent != defaultView) {
                        ((ViewGroup) viewParent).removeView(childView);
                    }
                    // The child keeps its own width and height. The container takes the same size
                    // so the carousel lays it out at the child's dimensions.
                    childView.setLayoutParams(new FrameLayout.LayoutParams(
                            childView.getLayoutParams().width,
                            childView.getLayoutParams().height));
                    defaultView.setLayoutParams(new FancyCoverFlow.LayoutParams(
                            childView.getLayoutParams().width,
                            childView.getLayoutParams().height));
                    defaultView.addView(childView);
                }
                else {
                    if (DEBUG) {
                        Log.e(TAG, "Unable to create view at position "
                                + i + ". Widget is null.");
                    }
                    // A missing widget yields a zero-width placeholder, so the slot takes no
                    // horizontal space.
                    defaultView.setLayoutParams(new FancyCoverFlow.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT));
                }
                return defaultView;
            }
        };
        coverFlow.setAdapter(mAdapter);
        coverFlow.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView,
                                            View view,
                                            int position,
                                            long l) {
                        // The clicked position maps to the child through the same index map the
                        // adapter uses.
                        Widget widget = mWidgetsByIndex.get(position);
                        if (widget != null) {

                            Bridge
                                    .getInstance()
                                    .emitEventForObjectAndInstructionType(
                                            widget,
                                            InstructionType.ADD_ON_CLICK_CALLBACK);
                        }
                    }
                }
        );
        // Stays hidden until the first reload in onWidgetMeasure makes it visible.
        coverFlow.setVisibility(View.INVISIBLE);
        refreshCoverflow();
    }

    /**
     * Posts work rather than reloading now. The reload then happens inside the measure pass that
     * requestLayout triggers.
     */
    protected void refreshCoverflow() {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                mShouldReloadFromAdapter = true;
                getView().requestLayout();
            }
        };

        // The 100 ms delay is run through the widget's handler.
        getHandler().postDelayed(r, 100);
    }

    @Override
    public void onDestroyView() {
        mAdapter = null;
    }

    @Override
    public void onWidgetMeasure(boolean event, int width, int height) {
        if (mShouldReloadFromAdapter && mAdapter != null) {
            mShouldReloadFromAdapter = false;
            mAdapter.notifyDataSetChanged();
            getView().setVisibility(View.VISIBLE);
        }

        // When the event flag is true, another refresh is queued, which leads to one more reload
        // on a later measure.
        if (event) {
            refreshCoverflow();
        }
    }

    @Override
    protected View createView() {
        return new FancyCoverFlow(getContext()) {
            @Override
            public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                CoverFlowWidget.this.onWidgetMeasureInternal(widthMeasureSpec, heightMeasureSpec);
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }

            @Override
            public String toString() {
                return viewToString(this);
            }

            // Returning true takes every touch away from the item views, so the carousel alone
            // handles scrolling and clicks.
            @Override
            public boolean onInterceptTouchEvent(MotionEvent ev) {
                return true;
            }
        };
    }

    @Override
    public void onAddChildAtIndex(int index, Widget widget) {

    }

    @Override
    public void onRemoveChildAtIndex(int index, Widget widget) {

    }

    /**
     * Marks item containers so the adapter can recognise and cast views that are recycled to it.
     */
    public class CoverFlowItemContainer extends FrameLayout {
        public CoverFlowItemContainer(Context context) {
            super(context);
        }
    }
}
