/*
 * Places child widgets inside a FrameLayout, giving each child index its own rectangular zone
 * measured inside the widget's padding. Instructions from runInstruction set or remove children
 * with enter and exit animations, set zones, and set transition durations; each change calls
 * invalidateLayout. The frame's onMeasure calls into onWidgetMeasure, which re-creates views
 * destroyed on removal, stacks children by index and moves each one into its zone, either at once
 * or with a ViewAnimator. If the frame view does not exist yet, set-child requests are kept as
 * runnables keyed by index, and onCreateView calls addAwaitingChildren.
 */
package com.evdarix.ml451.v2.widgets;

import android.animation.Animator;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.evdarix.ml451.v2.Bridge;
import com.evdarix.ml451.v2.core.animations.ViewAnimator;
import com.evdarix.ml451.v2.core.animations.WidgetAnimator;
import com.evdarix.ml451.v2.core.constants.AnimationType;
import com.evdarix.ml451.v2.core.constants.InstructionType;
import com.evdarix.ml451.v2.core.debug.Log;
import com.evdarix.ml451.v2.core.interfaces.Instruction;
import com.evdarix.ml451.v2.core.interfaces.Widget;
import com.evdarix.ml451.v2.widgets.base.BaseWidget;
import com.evdarix.ml451.v2.widgets.base.WidgetGroup;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Widget to place his children inside zones
 */
public class ZonesWidget extends WidgetGroup {

    public final static boolean DEBUG = true;

    public final static String TAG = "451/ZonesWidget";

    @Override
    public void onCreate() {
        // Both preferred dimensions default to MATCH_PARENT, so the zones divide the whole area
        // the parent offers unless a size is set later.
        mPreferredWidth = ViewGroup.LayoutParams.MATCH_PARENT; // fill by default
        mPreferredHeight = ViewGroup.LayoutParams.MATCH_PARENT;
    }

    /**
     * Keyed by child index. Each entry goes through getComputedSizeValueOf against the inner width
     * or height, so a zone is relative to the padded area and not to the raw view size.
     */
    private Map<Integer, List<Number>> mZonesByIndex = new HashMap<Integer, List<Number>>();

    /**
     * Stored in milliseconds. The setters convert from seconds, so 0.3 s becomes 300.
     */
    private int mTransitionDuration = 0; // default transition duration: no animate
    /**
     * Created lazily by setTransitionDurationAtIndex. An entry here takes precedence over
     * mTransitionDuration for that index, even when the entry is 0.
     */
    private Map<Integer, Integer> mTransitionDurationByIndex = null; // override transition duration (optional)

    @Override
    public View createView() {
        // onWidgetMeasureInternal runs before super.onMeasure, so zone layout params set during
        // this pass are already in place when FrameLayout measures the children.
        return new FrameLayout(getContext()) {
            @Override
            public void onMeasure(int widthSpec, int heightSpec) {
                onWidgetMeasureInternal(widthSpec, heightSpec);
                super.onMeasure(widthSpec, heightSpec);
            }

            @Override
            public String toString() {
                return ZonesWidget.this.viewToString(this);
            }
        };
    }

    /**
     * Left empty because onWidgetMeasure adds mPaddingLeft and mPaddingTop to each zone origin
     * instead.
     */
    @Override
    protected void applyPadding(View v) {
        // don't apply padding to children: the padding is used by the zones.
    }

    @Override
    public void onWidgetMeasure(boolean changed, int width, int height) {
        // Children are only repositioned when the measured size or state reports a change, so
        // repeated measures of the same size cost nothing here.
        if (changed) {
            // Inner size after padding. Every zone value in the loop is computed against these,
            // not against the full width and height.
            int w = width - (mPaddingLeft + mPaddingRight);
            int h = height - (mPaddingTop + mPaddingBottom);
            // Before the first measure, or while the root is resizing, every child jumps to its
            // zone without animating.
            boolean canPerformAnimations = isMeasured() && !isRootResizing();
            // Walks every slot from 0 up to and including mBiggestWidgetIndex. Empty slots left by
            // removals are only logged.
            for (int i = 0; i <= mBiggestWidgetIndex; i++) {
                Widget widget = mWidgetsByIndex.get(i);
                if (widget != null) {
                    View childView = widget.getView();
                    // onRemoveChildAtIndex destroys views, so a widget placed back in a slot may
                    // arrive here without one. It is rebuilt and attached to the frame, and the
                    // rest of this iteration positions it.
                    if (childView == null) { // create on demand! (views are destroyed when children are removed)
                        widget.createViewIfNeeded(); // it should not call onCreateView twice because setChildAtIndexAnimated() is calling onAddChildAtIndex().
                        childView = widget.getView(); // should be non null at this point!
                        ((FrameLayout)getView()).addView(childView); // Note: it will be set in place... by the rest of this loop!
                    }
                    if (childView != null) {
                        if (childView.getParent() == null) {
                            Log.e(TAG, "View " + childView + " of widget " + widget + " has no parent.");
                        }
                        // Each child is raised in index order, so after the loop a higher index is
                        // drawn above a lower one.
                        childView.bringToFront();
                        List<Number> zone = mZonesByIndex.get(i);
                        if (zone != null) {
                            // zone is an array with 4, 6 or 8 elements
                            // children are squeezed to fit into a zone.
                            // left, top, width, height, offset x, offset y, extra width, extra height
                            int len = zone.size();
                            // Origin is padding plus the first two values. With 6 or more
                            // elements, values 4 and 5 are added as an extra offset. With 8,
                            // values 6 and 7 enlarge the size.
                            float left = mPaddingLeft + getComputedSizeValueOf(zone.get(0).intValue(), w);
                            float top = mPaddingTop + getComputedSizeValueOf(zone.get(1).intValue(), h);
                            float width2 = getComputedSizeValueOf(zone.get(2).intValue(), w);
                            float height2 = getComputedSizeValueOf(zone.get(3).intValue(), h);
                            if (len >= 6) {
                                left += getComputedSizeValueOf(zone.get(4).intValue(), w);
                                top += getComputedSizeValueOf(zone.get(5).intValue(), h);
                            }
                            if (len >= 8) {
                                width2 += getComputedSizeValueOf(zone.get(6).intValue(), w);
                                height2 += getComputedSizeValueOf(zone.get(7).intValue(), h);
                            }
                            // don't animate if not measured. don't animate newly added views
                            int tDuration = 0;
                            // Children in the just-added set skip the move animation, because
                            // their entry animation was already started in
                            // setChildAtIndexAnimated.
                            if (canPerformAnimations && !isJustAddedChild(i)) {
                                tDuration = mTransitionDuration;
                                if (mTransitionDurationByIndex != null) {
                                    Integer tDuration2 = mTransitionDurationByIndex.get(i);
                                    if (tDuration2 != null) tDuration = tDuration2;
                                }
                            }
                            // round to avoid weird pixels stuff:
                            width2 = Math.round(left + width2) - Math.round(left);
                            height2 = Math.round(top + height2) - Math.round(top);
                            left = Math.round(left);
                            top = Math.round(top);
                            // A zero or negative duration takes the instant branch.
                            if (tDuration > 0) { // normal transition
                                new ViewAnimator(childView).x(left).y(top).width((int)width2).height((int)height2).setDuration(tDuration).start();
                            }
                            else { // instant transition
                                // New LayoutParams replace whatever the child had, so zone size
                                // always wins over the child's own size request.
                                childView.setLayoutParams(new FrameLayout.LayoutParams((int)width2, (int)height2));
                                childView.setX(left);
                                childView.setY(top);
                            }
                        }
                        else {
                            // A child with no zone keeps its current position. The missing zone is
                            // only reported for BaseWidget children without a custom layout.
                            if (widget instanceof BaseWidget && !((BaseWidget)widget).hasCustomLayout()) {
                                Log.e(TAG, "In widget " + this + ", zone at index " + i + " is null for child " + widget);
                            }
                        }
                    }
                    else {
                        Log.e(TAG, "Widget at index " + i + " " + widget + " doesn't have view.");
                    }
                }
                else {
                    Log.d(TAG, "Widget at index " + i + " is not defined in " + this);
                }
            }
        }
    }

    @Override
    public void runInstruction(Instruction inst) {
        // Parameters arrive as Numbers. Animation types are indexes into
        // AnimationType.values.VALUES, and an index outside that array throws
        // ArrayIndexOutOfBoundsException.
        switch (inst.type) {
            case WIDGET_SET_CHILD_AT_INDEX_ANIMATED:
                // Without a frame view there is nothing to attach to, so the request is stored and
                // replayed later.
                if (mView != null) {
                    setChildAtIndexAnimated(((Number) inst.params[0]).intValue(), ((Number) inst.params[1]).intValue(),
                                            AnimationType.values.VALUES[((Number) inst.params[2]).intValue()],
                                            AnimationType.values.VALUES[((Number) inst.params[3]).intValue()]);
                }
                else {
                    setChildAtIndexAnimatedDelayed(((Number) inst.params[0]).intValue(), ((Number) inst.params[1]).intValue(),
                                                   AnimationType.values.VALUES[((Number) inst.params[2]).intValue()],
                                                   AnimationType.values.VALUES[((Number) inst.params[3]).intValue()]);
                }
                break;
            case WIDGET_REMOVE_CHILD_AT_INDEX_ANIMATED:
                if (mView != null) {
                    removeChildAtIndexAnimated(((Number) inst.params[0]).intValue(), AnimationType.values.VALUES[((Number) inst.params[1]).intValue()]);
                }
                else {
                    removeChildAtIndexAnimatedDelayed(((Number) inst.params[0]).intValue(), AnimationType.values.VALUES[((Number) inst.params[1]).intValue()]);
                }
                break;
            case WIDGET_SET_ZONE_AT_INDEX:
                // The list is stored as given and not copied, and its element type is not checked
                // here.
                setZoneAtIndex(((Number)inst.params[0]).intValue(), (List<Number>)inst.params[1]);
                break;
            case WIDGET_SET_TRANSITION_DURATION:
                setTransitionDuration(((Number)inst.params[0]).floatValue());
                break;
            case WIDGET_SET_TRANSITION_DURATION_AT_INDEX:
                setTransitionDurationAtIndex(((Number)inst.params[0]).intValue(), ((Number)inst.params[1]).floatValue());
                break;
            default:
                super.runInstruction(inst);
                break;
        }
    }

    public void setTransitionDuration(float duration) {
        // Seconds to milliseconds, for example 0.25 becomes 250.
        mTransitionDuration = Math.round(duration * 1000);
    }

    public void setTransitionDurationAtIndex(int index, float duration) {
        // Most widgets override few indexes, hence the capacity of 1.
        if (mTransitionDurationByIndex == null) mTransitionDurationByIndex = new HashMap<Integer, Integer>(1);
        mTransitionDurationByIndex.put(index, Math.round(duration * 1000));
    }

    public void setZoneAtIndex(int index, List<Number> zone) {
        mZonesByIndex.put(index, zone);
        // Requests a new layout so the next measure pass moves the child into the new zone.
        invalidateLayout();
    }

    @Override
    public void onAddChildAtIndex(int index, Widget widget) {
        // An Android view can have only one parent, and addView fails on a view that already has
        // one. The view is first detached from any other parent, and the second check stops it
        // from being added to this frame twice.
        widget.createViewIfNeeded();
        View view = widget.getView();
        FrameLayout frame = (FrameLayout)getView();
        ViewParent parent = view.getParent();
        if (parent != null && parent != frame) { // view is already part of another parent! remove from parent
            ((ViewGroup)parent).removeView(view);
        }
        if (view.getParent() != frame) {
            frame.addView(view);
        }
    }

    @Override
    public void onRemoveChildAtIndex(int index, Widget widget) {
        // The view may already be gone if it was destroyed earlier. It is detached first, then
        // released, and onWidgetMeasure re-creates it if the widget comes back.
        View view = widget.getView();
        if (view != null) {
            FrameLayout frame = (FrameLayout) getView();
            frame.removeView(view);
        }
        widget.destroyViewIfNeeded(); // destroy view (we'll re-create it later) (release resource)
    }

    public void setChildAtIndexAnimated(final int index, int widgetId, AnimationType addAnimationType, AnimationType removeAnimationType) {
        // Raising the bound lets the measure loop reach this slot.
        if (index > mBiggestWidgetIndex) {
            mBiggestWidgetIndex = index;
        }
        // The id is resolved through Bridge. If it resolves to null, the slot is cleared after the
        // previous child animates out.
        final Widget widget = (Widget)Bridge.getInstance().get(widgetId);
        final Widget previousWidget = mWidgetsByIndex.get(index);
        // Setting the same widget again does nothing: no animation and no relayout.
        if (previousWidget != widget) {
            // remove old one (after removing animation)
            if (previousWidget != null) {
                // The old view stays attached while its exit animation plays. When the animation
                // ends or is cancelled, it is detached and destroyed, and layout is invalidated
                // again.
                final Runnable finish = new Runnable() {
                    @Override
                    public void run() {
                        onRemoveChildAtIndex(index, previousWidget);
                    }
                };
                Animator.AnimatorListener listener = new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {}

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        finish.run();
                        invalidateLayout();
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {
                        finish.run();
                        invalidateLayout();
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {}
                };
                WidgetAnimator.performAnimation(removeAnimationType, previousWidget, listener);
            }
            // The slot is replaced right away, so the outgoing widget is no longer positioned by
            // the measure loop while it animates out.
            mWidgetsByIndex.put(index, widget);
            if (widget != null) {
                onAddChildAtIndex(index, widget);
                View view = widget.getView();
                if (view == null) {
                    Log.e(TAG, "View of widget " + widget + " should not be null when about to fade in.");
                }
                // The view starts fully transparent so the add animation reveals it. Marking the
                // index as just added makes the next layout place it without a move animation.
                view.setAlpha(0);
                WidgetAnimator.performAnimation(addAnimationType, widget);
                mJustAddedChildIndexes.add(index);
            }
            invalidateLayout(); // do it after adding views! because views needs a measure to animate from/to zone to zone
        }
    }

    public void removeChildAtIndexAnimated(final int index, AnimationType animationType) {
        final Widget widget = mWidgetsByIndex.get(index);
        if (widget != null) {
            // The slot is emptied and the upper bound recomputed before the exit animation, so
            // layout passes during the animation skip this index.
            mWidgetsByIndex.remove(Integer.valueOf(index));
            computeBiggestIndex();
            mJustAddedChildIndexes.remove(index);
            final Runnable finish = new Runnable() {
                @Override
                public void run() {
                    onRemoveChildAtIndex(index, widget);
                }
            };
            Animator.AnimatorListener listener = new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {}

                @Override
                public void onAnimationEnd(Animator animator) {
                    finish.run();
                    invalidateLayout();
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                    finish.run();
                    invalidateLayout();
                }

                @Override
                public void onAnimationRepeat(Animator animator) {}
            };
            // Both branches end in onRemoveChildAtIndex. With the listener it runs after the
            // animation; otherwise it runs straight away.
            if (widget.getView() != null && (animationType == AnimationType.FADE_IN || animationType == AnimationType.FADE_OUT
                    || animationType == AnimationType.SLIDE_TO_TOP || animationType == AnimationType.SLIDE_FROM_TOP)) {
                WidgetAnimator.performAnimation(animationType, widget, listener);
            } else {
                // WidgetAnimator calls no listener for other types or a missing view.
                finish.run();
            }
            // Relayout happens once now and again when the animation listener finishes.
            invalidateLayout();
        }
        else {
            Log.e(TAG, "Unable to remove widget: no widget exist at index " + index);
        }
    }

    /**
     * Keyed by index, so a later delayed request for the same slot replaces an earlier pending
     * one.
     */
    protected void setChildAtIndexAnimatedDelayed(final int index, final int widgetId, final AnimationType addAnimationType, final AnimationType removeAnimationType) {
        mSetChildAtIndexRunnables.put(index, new Runnable() {
            @Override
            public void run() {
                setChildAtIndexAnimated(index, widgetId, addAnimationType, removeAnimationType);
            }
        });
    }

    protected void removeChildAtIndexAnimatedDelayed(final int index, AnimationType animationType) {
        // Before the view exists, removing only drops a pending set request for that slot, and the
        // animation type is not used.
        mSetChildAtIndexRunnables.remove(Integer.valueOf(index));
    }

    @Override
    public void onDestroyView() {

    }

    @Override
    public void onCreateView() {
        // Runs once the frame view exists, which is when set-child requests queued while mView was
        // null can be handled.
        addAwaitingChildren();
    }

    @Override
    public void onChildrenChanged() {

    }
}
