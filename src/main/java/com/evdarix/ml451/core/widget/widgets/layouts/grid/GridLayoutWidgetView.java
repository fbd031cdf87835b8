/*
 * Lays out one child widget per item of the "source" param in a grid of equal cells separated by a
 * scaled padding. loadParams compares the new source with the previous one and parks widgets whose
 * items changed in mHidingWidgets by index. It then resizes mVisibleWidgets to one slot per item.
 * layoutSubviews computes column and row counts, disposes of parked widgets that have left the
 * view tree, and fills or reuses each slot through getWidgetAtIndex. Both collections are created
 * in loadParams and shared with layout and release, so loadParams must run before layout.
 */
package com.evdarix.ml451.core.widget.widgets.layouts.grid;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;

import com.evdarix.ml451.core.additions.Margins;
import com.evdarix.ml451.core.additions.Units;
import com.evdarix.ml451.core.widget.base.SubwidgetLayoutWidgetView;
import com.evdarix.ml451.core.widget.base.WidgetView;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.instructions.RunnableInstruction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GridLayoutWidgetView extends SubwidgetLayoutWidgetView {

    /**
     * One entry per source item by index; a null entry is a slot the next layout pass fills.
     */
    private List<WidgetView> mVisibleWidgets;
    /**
     * Maps an item index to a List of WidgetViews detached from that slot, stored as Object values
     * and cast back on each read.
     */
    private HashMap<Integer, Object> mHidingWidgets;
    private float mPadding;

    public GridLayoutWidgetView(InstructionsEngineEnvironment environment,
                               RunnableInstruction parsingEngine,
                               RunnableInstruction runnable,
                               String baseContext, String context, Integer column) {
        super(environment, parsingEngine, runnable, baseContext, context, column);
    }

    @Override
    public void loadParams(Map<String, Object> params, Map<String, Object> previousParams) {
        super.loadParams(params, previousParams);

        // Created lazily so that repeated loadParams calls keep the same collections and the
        // widgets they hold.
        if (mVisibleWidgets == null) {
            mVisibleWidgets = new ArrayList<>();
        }

        if (mHidingWidgets == null) {
            mHidingWidgets = new HashMap<>();
        }

        mPadding = 0;
        if (params.get("padding") != null) {
            // The padding kept here is scaled by Units.scaleFactor(). Layout reads this scaled
            // value.
            mPadding = ((Number) params.get("padding")).floatValue() * Units.scaleFactor();
        }

        // Widgets whose item changed are detached and parked in mHidingWidgets, keyed by their
        // index.
        if (hasChangedOnKey("source", previousParams, params)) {
            List<Object> previousSource = new ArrayList<>();
            if (previousParams != null && previousParams.get("source") != null) {
                previousSource = (List<Object>) previousParams.get("source");
            }

            List<Object> source = (List<Object>) params.get("source");

            // previousSource starts empty when there was no previous source, so a first load with
            // items takes this branch and parks nothing.
            if (previousSource.size() != source.size()) {
                int i = 0;
                // Each non-null widget is detached and appended to the list for its index, so the
                // widget at position 2 ends up under key 2.
                for (WidgetView widget : mVisibleWidgets) {
                    if (widget != null) {
                        widget.removeFromParent();
                        int key = i;
                        if (!mHidingWidgets.containsKey(i) || mHidingWidgets.get(i) == null) {
                            mHidingWidgets.put(i, new ArrayList<WidgetView>());
                        }
                        List<WidgetView> list = (List<WidgetView>) mHidingWidgets.get(key);
                        list.add(widget);
                    }
                    i++;
                }
                // All slots are dropped; the loop below rebuilds them as nulls, so every item gets
                // a fresh widget lookup.
                mVisibleWidgets.clear();
            } else {
                // Same length: items are compared pairwise with equals, and only slots whose item
                // differs are parked and nulled, while unchanged items keep their widget.
                int i = 0;
                for (Object previousItem : previousSource) {
                    Object item = source.get(i);
                    if (!item.equals(previousItem)) {
                        Object widget = mVisibleWidgets.get(i);
                        if (widget != null) {

                            ((WidgetView)widget).removeFromParent();
                            int key = i;
                            if (!mHidingWidgets.containsKey(i) || mHidingWidgets.get(i) == null) {
                                mHidingWidgets.put(i, new ArrayList<WidgetView>());
                            }
                            List<WidgetView> list = (List<WidgetView>) mHidingWidgets.get(key);
                            list.add((WidgetView) widget);
                            mVisibleWidgets.set(i, null);
                        }
                    }
                    i++;
                }
            }

            // Length comes from mParams; e.g. going from 5 items to 3 clears the list above, and
            // this loop then adds 3 null slots.
            int len = ((List<Object>) mParams.get("source")).size();

            // one slot per source item, filled during layout
            for (int i = 0; i < len; i++) {
                // This adds one null slot per missing item; layout fills the null slots.
                if (mVisibleWidgets.size() <= i) {
                    mVisibleWidgets.add(null);
                }
            }
            // Drops trailing slots so the list is never longer than the source.
            while (mVisibleWidgets.size() > len) {
                mVisibleWidgets.remove(mVisibleWidgets.size() - 1);
            }

            requestLayout();
        }
    }

    @Override
    public void layoutSubviews(int width, int height) {
        super.layoutSubviews(width, height);

        if (mParams != null) {
            int len = size();
            float padding;

            int cols = -1;
            int rows = -1;

            // An "items" string such as "4 2" gives 4 columns and 2 rows: the first token is
            // columns, the second rows.
            if (mParams.get("items") instanceof String) {
                String[] components = ((String) mParams.get("items")).split(" ");
                cols = Integer.valueOf(components[0]);
                rows = Integer.valueOf(components[1]);
            }

            // Without an "items" string the grid is square with ceil(sqrt(len)) per side, e.g. 5
            // items give 3 columns and 3 rows, leaving 4 cells empty.
            if (cols == -1 || rows == -1) {
                cols = (int) Math.ceil(Math.sqrt(len));
                rows = cols;
            }


            padding = 0;
            if (mParams.get("padding") != null) {
                padding = mPadding;
            }

            Rect bounds = new Rect(0, 0, width, height);
            // The frame takes a margin of minus half the padding on each side, and each cell below
            // takes plus half the padding back.
            Rect frame = Margins.sizeAfterApplyingMargin(-padding / 2.0f, -padding / 2.0f, -padding / 2.0f, -padding / 2.0f, bounds);

            for (int i = 0; i < len; i++) {
                int key = i;
                if (mHidingWidgets.get(key) != null) {
                    // The list is copied because the loop removes entries from the stored list
                    // while walking the copy.
                    List<WidgetView> hiddens = new ArrayList<>();
                    if (((List<WidgetView>)mHidingWidgets.get(i)) != null) {
                        hiddens = new ArrayList<>(((List<WidgetView>)mHidingWidgets.get(i)));
                    }
                    for (WidgetView view : hiddens) {
                        if (view != null) {
                            // A parked widget still in the view tree is kept and brought to the
                            // front; one that has left it is dropped from the map and released.
                            if (view.getParent() != null) {
                                WidgetView widget = view;
                                widget.bringToFront();
                            } else {
                                ((List<WidgetView>) mHidingWidgets.get(key)).remove(view);
                                // Released after this measure pass, which a release must not
                                // change: a loader takes its spinner out of the root view.
                                final WidgetView detached = view;
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        detached.release();
                                    }
                                });
                            }
                        }
                    }
                }
                // Cell size uses integer division of the frame size: a 320-wide frame with 3
                // columns gives 106 per cell, so item 4 (column 1, row 1) starts at x = 106 minus
                // half the padding, and leftover pixels go unused.
                int left = Math.round(((i % cols) * (frame.width() / cols) - padding / 2.0f));
                int top = Math.round(((i / cols) * (frame.height() / rows) - padding / 2.0f));
                int awidth = Math.round(frame.width() / cols);
                int aheight = Math.round(frame.height() / rows);
                Rect aframe = new Rect(left, top, left + awidth, top + aheight);

                aframe = Margins.sizeAfterApplyingMargin(padding / 2.0f, padding / 2.0f, padding / 2.0f, padding / 2.0f, aframe);

                Object previousWidget = mVisibleWidgets.get(i);
                // getWidgetAtIndex may return the widget it was given or another one; a replaced
                // previous widget is released here, and a null result leaves the slot empty for
                // the next pass.
                final WidgetView widget = getWidgetAtIndex(i, (WidgetView)previousWidget, getLayoutParams(), null);
                if (previousWidget != null && previousWidget != widget) {
                    ((WidgetView)previousWidget).release();
                }

                if(widget==null) {
                    mVisibleWidgets.set(i, null);
                } else {
                    mVisibleWidgets.set(i, (WidgetView) widget);
                }

                if (widget != null) {
                    widget.extended().setRect(aframe);
                    // Only unattached widgets are added, but every placed widget is brought to the
                    // front, above the parked widgets of its own index.
                    if (widget.getParent() == null) {
                        addView((WidgetView)widget);
                    }
                    ((WidgetView)widget).bringToFront();
                }
            }
        }
    }

    @Override
    public boolean release() {
        // Visible and detached widgets are released here, then the lists are emptied before the
        // base release.
        if (mHidingWidgets != null) {
            for (Object hiddens : mHidingWidgets.values()) {
                for (WidgetView widget : (List<WidgetView>) hiddens) {
                    // Every parked widget is released, including ones still attached to a parent.
                    widget.release();
                }
            }
            mHidingWidgets.clear();
        }
        if (mVisibleWidgets != null) {
            for (WidgetView widget : mVisibleWidgets) {
                if (widget != null) {
                    widget.release();
                }
            }
            mVisibleWidgets.clear();
        }
        return super.release();
    }
}
