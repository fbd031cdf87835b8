/*
 * Lays out child widgets in one horizontal row, aligned left, right or centered. The alignment,
 * stored by runInstruction, decides at view creation between two containers: a RelativeLayout that
 * chains each child to the right of the one before it through computed view ids, or a FrameLayout
 * holding a horizontal LinearLayout placed by gravity. Adding and removing children find out which
 * container was built by checking the view's type. In the relative case, every change renumbers
 * ids and rules.
 */
package com.evdarix.ml451.v2.widgets;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.evdarix.ml451.v2.core.interfaces.Instruction;
import com.evdarix.ml451.v2.core.interfaces.Widget;
import com.evdarix.ml451.v2.widgets.base.WidgetGroup;

public class HorizontalLinearWidget extends WidgetGroup {
    public static final String TAG = "451/HorizontalLinearWidget";
    public static final boolean DEBUG = true;
    /**
     * Starts as left alignment, so without an alignment instruction createView builds the
     * RelativeLayout branch.
     */
    protected int mGravity = 3;

    public HorizontalLinearWidget() {
    }

    @Override
    public View createView() {
        // mGravity holds Android Gravity values: 3 LEFT, 5 RIGHT, 17 CENTER. It picks the
        // container type, so it must be set before the view is created. The add and remove methods
        // pick the container by the view's type.
        if (this.mGravity != 3) {
            FrameLayout lGroup = new FrameLayout(this.getContext()) {
                @Override
                public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                    // The widget's measure hook sees the incoming specs before the platform
                    // measures the container; the relative branch does the same.
                    onWidgetMeasureInternal(widthMeasureSpec, heightMeasureSpec);
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }

                @Override
                public String toString() {
                    return viewToString(this);
                }
            };

            LinearLayout lChildGroup = new LinearLayout(this.getContext());
            // Orientation 0 is horizontal.
            lChildGroup.setOrientation(0);
            if (this.mGravity == 17) {
                // -2 is WRAP_CONTENT, so the row only takes its content's width and is centered
                // horizontally inside the full frame.
                FrameLayout.LayoutParams lParams = new FrameLayout.LayoutParams(-2, -2, 1);
                lChildGroup.setLayoutParams(lParams);
                lChildGroup.setGravity(1);
            } else {
                // Any other alignment than left or center lands here, pinning the row to the right
                // edge.
                FrameLayout.LayoutParams lParams = new FrameLayout.LayoutParams(-2, -2, 5);
                lChildGroup.setLayoutParams(lParams);
                lChildGroup.setGravity(5);
            }

            lGroup.addView(lChildGroup);
            return lGroup;

        } else {

            RelativeLayout lRelatifLayout = new RelativeLayout(this.getContext()) {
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
            return lRelatifLayout;
        }
    }

    @Override
    public void onAddChildAtIndex(int index, Widget child) {
        // Create the view of the child if needed
        child.createViewIfNeeded();
        View childView = child.getView();

        // Ajout en fonction de son index sur le groupe de lignes
        if (this.getView() instanceof FrameLayout) {
            LinearLayout lLayout = (LinearLayout) ((FrameLayout) this.getView()).getChildAt(0);
            // A MATCH_PARENT (-1) width is turned into WRAP_CONTENT (-2) so one child cannot fill
            // the whole row; the height is kept. The child view must already carry layout params.
            LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(childView.getLayoutParams().width == -1 ? -2 : childView.getLayoutParams().width, childView.getLayoutParams().height);
            childView.setLayoutParams(lParams);
            lLayout.addView(childView, index);
        } else {
            RelativeLayout lLayout = (RelativeLayout) this.getView();
            RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(childView.getLayoutParams().width == -1 ? -2 : childView.getLayoutParams().width, childView.getLayoutParams().height);

            // FIXME - Devrait ajouter les parametres a chaque element ou quand le container reste ?
            childView.setId(this.getId() * 10000 + index);
            if (index > 0) {
                lParams.addRule(RelativeLayout.RIGHT_OF, this.getId() * 10000 + index - 1);
            } else {
                lParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            }
            childView.setLayoutParams(lParams);
            lLayout.addView(childView, index);
            // Inserting before existing children shifts their positions, so every id and rule is
            // recomputed to match the new order.
            relayoutLeftChildren(lLayout);
        }
    }

    /**
     * Walks children in order, giving each an id from its current position. Passing 0 to addRule
     * clears that rule, so a child moved off the first slot loses ALIGN_PARENT_LEFT and the new
     * first child loses its RIGHT_OF anchor.
     */
    private void relayoutLeftChildren(RelativeLayout layout) {
        for (int i = 0; i < layout.getChildCount(); i++) {
            View lChild = layout.getChildAt(i);
            RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) lChild.getLayoutParams();
            lChild.setId(this.getId() * 10000 + i);
            if (i > 0) {
                lParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
                lParams.addRule(RelativeLayout.RIGHT_OF, this.getId() * 10000 + i - 1);
            } else {
                lParams.addRule(RelativeLayout.RIGHT_OF, 0);
                lParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            }
            lChild.setLayoutParams(lParams);
        }
    }

    @Override
    public void onRemoveChildAtIndex(int index, Widget child) {
        View lView = child.getView();
        // A child that never got a view skips removal and is only asked to destroy.
        if (lView != null) {
            ViewGroup lGroup = null;
            if (this.getView() instanceof FrameLayout) {
                lGroup = (ViewGroup) ((ViewGroup) this.getView()).getChildAt(0);
            } else {
                lGroup = (ViewGroup) this.getView();
            }

            lGroup.removeView(lView);
            // Only the relative container needs renumbering after removal; the LinearLayout places
            // children by order alone.
            if (!(this.getView() instanceof FrameLayout)) {
                relayoutLeftChildren((RelativeLayout) lGroup);
            }
        }
        child.destroyViewIfNeeded();
    }


    @Override
    public void runInstruction(Instruction instruction) {
        // Alignment instructions only store the value; they affect the next createView and do not
        // rebuild a view that already exists.
        switch (instruction.type) {
            case WIDGET_SET_ALIGNMENT_LEFT:
                this.mGravity = 3;
                break;
            case WIDGET_SET_ALIGNMENT_RIGHT:
                this.mGravity = 5;
                break;
            case WIDGET_SET_ALIGNMENT_CENTER:
                this.mGravity = 17;
                break;
            default:
                super.runInstruction(instruction);
        }

    }

    @Override
    public void onDestroyView() {

    }

    @Override
    public void onCreateView() {
        // Queued children are added here, after the view exists, since the add path reads getView
        // to find the container.
        this.addAwaitingChildren();
    }

    @Override
    public void onChildrenChanged() {

    }
}
