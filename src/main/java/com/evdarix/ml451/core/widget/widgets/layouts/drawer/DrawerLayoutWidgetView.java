/*
 * Hosts two child widgets in a top drawer: the widget at index 0 becomes the menu and the widget
 * at index 1 the content. loadParams tears down both children and the drawer when "source"
 * changes, and it resets the remembered size to -1. That reset forces the next layoutSubviews to
 * rebuild the drawer through initDrawer and fetch both widgets again. On the first load it also
 * registers "open" and "close" internal actions that queue open() or close() on
 * TaskManager.main(). The remembered width and height let layout skip all work while the size is
 * unchanged.
 */
package com.evdarix.ml451.core.widget.widgets.layouts.drawer;

import android.graphics.Rect;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.evdarix.ml451.core.additions.Margins;
import com.evdarix.ml451.core.additions.TaskManager;
import com.evdarix.ml451.core.widget.base.SubwidgetLayoutWidgetView;
import com.evdarix.ml451.core.widget.base.WidgetView;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.instructions.RunnableInstruction;

import java.util.Map;

import net.simonvt.menudrawer.MenuDrawer;
import net.simonvt.menudrawer.TopDrawer;

public class DrawerLayoutWidgetView extends SubwidgetLayoutWidgetView {

    private int mWith = 0;
    /**
     * -1 never matches a real size, so the first layout after construction or after a source
     * change always rebuilds.
     */
    private int mLastWidth = -1;
    private int mLastHeight = -1;

    private MenuDrawer mDrawer;

    private WidgetView topWidget;
    private WidgetView bottomWidget;

    /**
     * Menu size parsed from the "offset" param; initDrawer sets it and layout reuses it as the
     * menu widget's height.
     */
    private int offset;

    public DrawerLayoutWidgetView(InstructionsEngineEnvironment environment, RunnableInstruction preparationEngine, RunnableInstruction runnable, String baseContext, String context, Integer column) {
        super(environment, preparationEngine, runnable, baseContext, context, column);
    }


    @Override
    public void loadParams(Map<String, Object> params, Map<String, Object> previousParams) {
        super.loadParams(params, previousParams);

        // Children are released before the drawer is unparented, so the next rebuild finds no old
        // widget to reuse.
        if(hasChangedOnKey("source", previousParams, params)) {
            if(bottomWidget!=null) {
                bottomWidget.removeFromParent();
                bottomWidget.release();
                bottomWidget = null;
            }
            if(topWidget!=null) {
                topWidget.removeFromParent();
                topWidget.release();
                topWidget = null;
            }
            if(mDrawer!=null) {
                ((ViewGroup) mDrawer.getParent()).removeView(mDrawer);
                mDrawer = null;
            }
            mLastWidth = -1;
            mLastHeight = -1;
        }


        // A null previousParams marks the first load, so each action handler is registered once
        // per view.
        if(previousParams==null) {
            final DrawerLayoutWidgetView view = this;
            ActionHandler o = new ActionHandler() {
                @Override
                public void run(Map<String, Object> info) {
                    Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            view.open();
                        }
                    };
                    // The drawer call is queued rather than run inline, and the handler's info map
                    // is not read.
                    TaskManager.main().add(r, false);
                }
            };
            handleInternalAction("open", o);
            o = new ActionHandler() {
                @Override
                public void run(Map<String, Object> info) {
                    Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            view.close();
                        }
                    };
                    TaskManager.main().add(r, false);
                }
            };
            handleInternalAction("close", o);
        }

        // Layout is requested on every load, but layoutSubviews only rebuilds when the size
        // differs from the last one.
        requestLayout();
    }

    public void initDrawer() {
        // An existing drawer is emptied and removed first so the old drawer does not stay behind
        // the new one.
        if (mDrawer != null) {
            if (mDrawer.getMenuContainer() != null) mDrawer.getMenuContainer().removeAllViews();
            if (mDrawer.getContentContainer() != null)
                mDrawer.getContentContainer().removeAllViews();
            removeView(mDrawer);
        }

        mDrawer = new TopDrawer(getContext());
        mDrawer.setTouchMode(MenuDrawer.TOUCH_MODE_FULLSCREEN);
        mDrawer.setHardwareLayerEnabled(true);

        // Without an "offset" param the menu size is 300.
        String offset = "300";
        if (mParams.containsKey("offset")) {
            // Any value is turned into a string and parsed as a number. A value like "12.5" is
            // truncated to an int.
            offset= ""+mParams.get("offset");
        }

        this.offset = (int) Float.parseFloat(offset);

        mDrawer.setMenuSize(this.offset);
        addView(mDrawer);
    }

    /**
     * Both open and close do nothing until a layout pass has created the drawer.
     */
    public void open() {
        if (mDrawer != null) mDrawer.openMenu();
    }

    public void close() {
        if (mDrawer != null) mDrawer.closeMenu();
    }

    private float floatFromString(String str) {
        float val = 0;
        if (str.endsWith("%")) {
            str = str.substring(0, str.length() - 1);
            val = Float.valueOf(str) / 100 / mWith;
        } else {
            val = Float.valueOf(str);
        }
        return val;
    }

    @Override
    public void layoutSubviews(int width, int height) {
        super.layoutSubviews(width, height);

        if (mParams != null) {
            if (mLastWidth != width || mLastHeight != height) {
                mLastWidth = width;
                mLastHeight = height;
                initDrawer();
                // Both children share this frame: the full size after the scaled "padding"
                // margins.
                final Rect frame = Margins.sizeAfterApplyingMargin(Margins.scaledMargins(mParams.get("padding")), new Rect(0, 0, width, height));

                // Each lookup is given the current widget so it can be reused, with index 0 for
                // the menu and index 1 for the content.
                final WidgetView widgetBottom = getWidgetAtIndex(0, bottomWidget, (FrameLayout.LayoutParams) getLayoutParams(), null);
                final WidgetView widgetTop = getWidgetAtIndex(1, topWidget, (FrameLayout.LayoutParams) getLayoutParams(), null);
                // A widget replaced by the lookup is detached and released before the fields take
                // the new ones.
                if (bottomWidget!=null && bottomWidget != widgetBottom) {
                    bottomWidget.removeFromParent();
                    bottomWidget.release();
                }
                if (topWidget!=null && topWidget != widgetTop) {
                    topWidget.removeFromParent();
                    topWidget.release();
                }

                bottomWidget = widgetBottom;
                topWidget = widgetTop;

                // The menu widget is sized and set only while it has no parent, and its height is
                // the same offset the drawer uses as its menu size.
                if (bottomWidget != null &&  bottomWidget.getParent() == null) {
                    bottomWidget.extended().setRect(frame);
                    bottomWidget.extended().setHeight(offset);
                    if(mDrawer.getMenuView()==null) mDrawer.setMenuView(bottomWidget);
                }

                if (topWidget != null) {
                    topWidget.extended().setRect(frame);
                    // The content gets the frame on every rebuild but is attached only if it has
                    // no parent.
                    if(topWidget.getParent()==null) mDrawer.setContentView(topWidget);
                }
            }
        }
    }

    @Override
    public boolean release() {
        if (bottomWidget != null) {
            bottomWidget.release();
            bottomWidget = null;
        }
        if (topWidget != null) {
            topWidget.release();
            topWidget = null;
        }
        return super.release();
    }
}
