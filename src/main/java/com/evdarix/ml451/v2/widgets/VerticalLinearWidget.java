/*
 * Lays out child widget views in one vertical column, with mGravity choosing between two view
 * structures. For top alignment, createView returns a RelativeLayout; each child gets an id
 * derived from its position and a BELOW rule that chains it under the previous child. For any
 * other alignment, createView returns a FrameLayout wrapping a vertical LinearLayout, positioned
 * by gravity. The add and remove callbacks tell the two structures apart by checking whether the
 * view is a FrameLayout. In the relative case they renumber every child after each change.
 * runInstruction only records the alignment, and createView reads it when building the view.
 */
package com.evdarix.ml451.v2.widgets;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.evdarix.ml451.v2.core.interfaces.Instruction;
import com.evdarix.ml451.v2.core.interfaces.Widget;
import com.evdarix.ml451.v2.widgets.base.WidgetGroup;

public class VerticalLinearWidget extends WidgetGroup {
    public static final String TAG = "451/VerticalLinearWidget";
    public final static boolean DEBUG = true;

    /**
     * TOP selects the RelativeLayout structure. CENTER centers the column vertically, and any
     * other value aligns it to the bottom.
     */
    protected int mGravity = Gravity.TOP;

    @Override
    public View createView() {
        ViewGroup viewGroup;
        // Wrapping the LinearLayout in a FrameLayout lets the whole column be placed by layout
        // gravity inside the frame.
        if (mGravity != Gravity.TOP) {
            viewGroup = new FrameLayout(getContext()) {
                @Override
                public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                    // Calls the widget's measure hook with the same specs before the layout
                    // measures itself. The RelativeLayout variant below does the same.
                    onWidgetMeasureInternal(widthMeasureSpec, heightMeasureSpec);
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }

                @Override
                public String toString() {
                    return viewToString(this);
                }
            };
            LinearLayout linearLayout = new LinearLayout(getContext());
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            // Both the frame's layout gravity and the LinearLayout's own gravity are set, so the
            // column and the children within it share one alignment.
            if (mGravity == Gravity.CENTER) {
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL);
                linearLayout.setLayoutParams(layoutParams);
                linearLayout.setGravity(Gravity.CENTER_VERTICAL);
            } else {
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
                linearLayout.setLayoutParams(layoutParams);
                linearLayout.setGravity(Gravity.BOTTOM);
            }


            // insert the vertical LinearLayout holding the children into the FrameLayout
            ((ViewGroup) viewGroup).addView(linearLayout);

        } else {
            // No wrapper is used here, and children are stacked purely by the BELOW rules added in
            // onAddChildAtIndex.
            viewGroup = new RelativeLayout(getContext()) {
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
        return viewGroup;
    }

    @Override
    public void onAddChildAtIndex(int index, Widget widget) {
        widget.createViewIfNeeded();
        View view = widget.getView();

        if (getView() instanceof FrameLayout) {
            // Children live in the LinearLayout at position 0 of the FrameLayout, not in the
            // FrameLayout itself. The view's type shows which structure createView built.
            ViewGroup parentViewGroup = ((ViewGroup) ((ViewGroup) getView()).getChildAt(0));
            // A MATCH_PARENT height becomes WRAP_CONTENT, so a single child cannot take the whole
            // column. The width is kept as given.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(view.getLayoutParams().width, view.getLayoutParams().height == ViewGroup.LayoutParams.MATCH_PARENT ? ViewGroup.LayoutParams.WRAP_CONTENT : view.getLayoutParams().height);
            view.setLayoutParams(layoutParams);
            parentViewGroup.addView(view, index);
        } else {
            ViewGroup parentViewGroup = (ViewGroup) getView();
            // The id is the widget id times 10000 plus the index. For example, widget id 3 and
            // index 2 give 30002, so the rule can name the previous sibling as 30001.
            view.setId(getId() * 10000 + index);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(view.getLayoutParams().width, view.getLayoutParams().height == ViewGroup.LayoutParams.MATCH_PARENT ? ViewGroup.LayoutParams.WRAP_CONTENT : view.getLayoutParams().height);
            if (index > 0)
                layoutParams.addRule(RelativeLayout.BELOW, getId() * 10000 + index - 1);
            else
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            // Inserting in the middle shifts later children. Their ids and BELOW rules would then
            // point at old positions until relayoutTopChildren renumbers them.
            parentViewGroup.addView(view, index);
            view.setLayoutParams(layoutParams);
            relayoutTopChildren((RelativeLayout) parentViewGroup);
        }
    }

    /**
     * Rebuilds the chain from each child's current position: child 0 is pinned to the parent's
     * top, and each later child sits below child i-1. Passing 0 to addRule clears a rule left over
     * from an earlier position.
     */
    private void relayoutTopChildren(RelativeLayout layout) {
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) child.getLayoutParams();
            child.setId(getId() * 10000 + i);
            if (i > 0) {
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
                layoutParams.addRule(RelativeLayout.BELOW, getId() * 10000 + i - 1);
            } else {
                layoutParams.addRule(RelativeLayout.BELOW, 0);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            }
            child.setLayoutParams(layoutParams);
        }
    }

    @Override
    public void onRemoveChildAtIndex(int index, Widget widget) {
        View view = widget.getView();
        if (view != null) {
            ViewGroup parentViewGroup;

            // Uses the same structure test as onAddChildAtIndex: with a FrameLayout, the children
            // sit in its first child.
            if (getView() instanceof FrameLayout)
                parentViewGroup = ((ViewGroup) ((ViewGroup) getView()).getChildAt(0));
            else
                parentViewGroup = (ViewGroup) getView();

            parentViewGroup.removeView(view);
            // Only the RelativeLayout needs renumbering, since a LinearLayout restacks its
            // remaining children itself.
            if (!(getView() instanceof FrameLayout))
                relayoutTopChildren((RelativeLayout) parentViewGroup);
        }
        // Runs even when the child never had a view.
        widget.destroyViewIfNeeded();
    }

    @Override
    public void onDestroyView() {

    }

    @Override
    public void onCreateView() {
        addAwaitingChildren();
    }

    @Override
    public void onChildrenChanged() {
    }

    @Override
    public void runInstruction(Instruction instruction) {
        // Alignment cases only change mGravity, and every other instruction type goes to
        // WidgetGroup.
        switch(instruction.type) {

            case WIDGET_SET_ALIGNMENT_TOP:
                mGravity = Gravity.TOP;
                break;
            case WIDGET_SET_ALIGNMENT_BOTTOM:
                mGravity = Gravity.BOTTOM;
                break;
            case WIDGET_SET_ALIGNMENT_CENTER:
                mGravity = Gravity.CENTER;
                break;
            default:
                super.runInstruction(instruction);
        }
    }
}
