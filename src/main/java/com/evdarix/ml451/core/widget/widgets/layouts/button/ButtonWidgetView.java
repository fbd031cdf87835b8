/*
 * Shows a button as three state widgets, "default", "pressed" and "selected", built from source
 * entries of those keys. The "selected" param sets mSelected, and touch events set mPressed and
 * queue a layout. layoutSubviews only acts when the size differs from the last one, so loads and
 * events clear the stored size to force it; it then builds or reuses each state widget at the
 * padded size and shows the ones the state allows. Hidden state widgets are moved into the root's
 * hidden elements holder rather than made invisible.
 */
package com.evdarix.ml451.core.widget.widgets.layouts.button;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.evdarix.ml451.core.additions.Booleans;
import com.evdarix.ml451.core.additions.Margins;
import com.evdarix.ml451.core.additions.TaskManager;
import com.evdarix.ml451.core.additions.object.ExtendedView;
import com.evdarix.ml451.core.widget.base.SubwidgetLayoutWidgetView;
import com.evdarix.ml451.core.widget.base.WidgetLayoutView;
import com.evdarix.ml451.core.widget.base.WidgetView;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.instructions.RunnableInstruction;

import java.util.HashMap;
import java.util.Map;

public class ButtonWidgetView extends SubwidgetLayoutWidgetView
{

    /**
     * When set, the next loadParams clears mPressed; each touch event and each loadParams reset it
     * to false.
     */
    private boolean mShouldRemovePressedState;

    //define button elements
    private WidgetView mWidgetWhenSelected;
    /**
     * Root's hidden elements holder, fetched on first use by getHiddenElementsHolder and then
     * kept.
     */
    private ExtendedView mButtonElementsHolder = null;

    private WidgetView mWidgetWhenDefault;
    private WidgetView mWidgetWhenPressed;

    private boolean mSelected = false;
    private boolean mPressed = false;
    /**
     * Last size layoutSubviews acted on; it skips work while the size is unchanged, so setting
     * these to 0 forces a rebuild.
     */
    private int mLastWidth = 0;
    private int mLastHeight = 0;
    /**
     * False until the first loadParams, so layouts before params exist do nothing.
     */
    private boolean mReady = false;

    public ButtonWidgetView(InstructionsEngineEnvironment environment, RunnableInstruction variablesInstructions, RunnableInstruction selfInstruction, String defaultTagName, String attrsTagName, Integer __rootEnvNumber)
    {
        super(environment, variablesInstructions, selfInstruction, defaultTagName, attrsTagName, __rootEnvNumber);
    }

    @Override
    protected void prepareWidgetParams(Map<String, Object> params)
    {
        //prepare source
        if(params.get("source")!=null)
        {
            Map<String, Object> sourceMap = (Map)params.get("source");
            // With no "selected" entry but a "pressed" one, a copy of the map gets selected equal
            // to pressed, so a selected button looks pressed; the copy leaves the caller's map
            // unchanged.
            if(!sourceMap.containsKey("selected"))
            {
                if(sourceMap.containsKey("pressed"))
                {
                    Map<String, Object> newSourceMap = new HashMap(sourceMap);
                    newSourceMap.put("selected", newSourceMap.get("pressed"));
                    params.put("source", newSourceMap);
                }
            }
        }
    }

    @Override
    public void loadParams(Map<String, Object> params, Map<String, Object> previousParams)
    {
        super.loadParams(params, previousParams);

        // A first load releases any state widgets from earlier use and clears both flags so the
        // button starts in its default state.
        if(previousParams == null)
        {
            if (mWidgetWhenDefault != null) {
                mWidgetWhenDefault.release();
                mWidgetWhenDefault = null;
            }
            if (mWidgetWhenPressed != null) {
                mWidgetWhenPressed.release();
                mWidgetWhenPressed = null;
            }
            if (mWidgetWhenSelected != null) {
                mWidgetWhenSelected.release();
                mWidgetWhenSelected = null;
            }

            mSelected = false;
            mPressed = false;
        }

        //if need to remove pressed state => disable pressed flag
        if(mShouldRemovePressedState)
        {
            mPressed = false;
        }
        mShouldRemovePressedState = false;

        //load params
        Object _s = mParams.get("selected");
        // Any value Booleans.asBoolean treats as false, including a missing key, clears the
        // selected state.
        if(Booleans.asBoolean(_s))
        {
            mSelected = true;
        }
        else
        {
            mSelected = false;
        }

        mLastWidth = 0;
        mLastHeight = 0;

        mReady = true;

        requestLayout();
    }

    @Override
    public void layoutSubviews(int width, int height)
    {
        super.layoutSubviews(width, height);

        // Runs only after a load, with a positive size that differs from the last one; rebuilding
        // on every pass would recreate state widgets needlessly.
        if(mReady && mParams!=null && width>0 && height>0 && (width != mLastWidth || height != mLastHeight)) {
            //laid-out size change
            mLastWidth = width;
            mLastHeight = height;

            // Inner rect after the scaled padding; every state widget is sized to it and placed at
            // it.
            Rect rect = Margins.sizeAfterApplyingMargin(
                    Margins.scaledMargins(mParams.get("padding")),
                    new Rect(0,0,width, height)
            );

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(rect.width(), rect.height());

            //create miniWidgets if needed
            //create "default" state
            {
                // Each state uses the same pattern: the current widget is offered for reuse, and
                // if a different one comes back the old one is released and replaced, so at most
                // one widget per state is held.
                WidgetView widget = getWidgetForKey("default", mWidgetWhenDefault, params, null);
                if(widget!=mWidgetWhenDefault)
                {
                    //insert new widget
                    if(mWidgetWhenDefault!=null) {
                        mWidgetWhenDefault.release();
                    }
                    mWidgetWhenDefault = widget;
                }
            }
            //create "pressed" state
            {
                WidgetView widget = getWidgetForKey("pressed", mWidgetWhenPressed, params, null);
                if(widget!=mWidgetWhenPressed)
                {
                    //insert new widget
                    if(mWidgetWhenPressed!=null) {
                        mWidgetWhenPressed.release();
                    }
                    mWidgetWhenPressed = widget;
                }
            }
            {
                //create "selected" state
                WidgetView widget = getWidgetForKey("selected", mWidgetWhenSelected, params, null);
                if(widget!=mWidgetWhenSelected)
                {
                    //insert new widget
                    if(mWidgetWhenSelected!=null) {
                        mWidgetWhenSelected.release();
                    }
                    mWidgetWhenSelected = widget;
                }
            }

            //display according to state
            //default
            if(mWidgetWhenDefault != null)
            {
                setHidden(mWidgetWhenDefault, mPressed || mSelected);
                mWidgetWhenDefault.extended().setRect(rect);
            }

            //pressed
            if(mWidgetWhenPressed != null)
            {
                setHidden(mWidgetWhenPressed, !mPressed);
                mWidgetWhenPressed.extended().setRect(rect);
            }

            //selected
            if(mWidgetWhenSelected != null)
            {
                setHidden(mWidgetWhenSelected, !mSelected || mPressed);
                mWidgetWhenSelected.extended().setRect(rect);
            }

            invalidate();
        }
    }

    /**
     * Moves the widget between this button and the hidden holder, only when its parent differs; it
     * is removed from its current parent first because an Android view can have only one parent.
     */
    public void setHidden(WidgetView widget, boolean val)
    {
        if(val)
        {
            if(widget.getParent()!=getHiddenElementsHolder())
            {
                if(widget.getParent()!=null)
                {
                    widget.removeFromParent();
                }
                getHiddenElementsHolder().addView(widget);
            }
        }
        else
        {
            if(widget.getParent()!=this)
            {
                if(widget.getParent()!=null)
                {
                    widget.removeFromParent();
                }
                addView(widget);
            }
        }
    }

    @Override
    public boolean release()
    {
        // The base release runs first; then each state widget is released and cleared so a later
        // load recreates it.
        boolean conf = super.release();

        if(mWidgetWhenDefault != null)
        {
            mWidgetWhenDefault.release();
            mWidgetWhenDefault = null;
        }

        if(mWidgetWhenPressed != null)
        {
            mWidgetWhenPressed.release();
            mWidgetWhenPressed = null;
        }

        if(mWidgetWhenSelected != null)
        {
            mWidgetWhenSelected.release();
            mWidgetWhenSelected = null;
        }

        return conf;
    }

    @Override
    public void triggerWidgetEvent(String event, Object data, TaskManager taskManager)
    {
        // The base handling runs before the pressed state here is changed.
        super.triggerWidgetEvent(event, data, taskManager);

        if(event!=null)
        {
            // Each of these events sets mPressed and queues a layout on the main task manager;
            // clearing the last size makes that layout apply the state.
            if (event.equals("touchstart"))
            {
                mShouldRemovePressedState = false;
                mPressed = true;
                TaskManager.main().add(new Runnable() {
                    @Override
                    public void run() {
                        // Clearing only the width is enough to defeat the unchanged-size check in
                        // layoutSubviews.
                        mLastWidth = 0;
                        ButtonWidgetView.this.requestLayout();
                    }
                }, false);
            } 
            else if(event.equals("touchend"))
            {
                mShouldRemovePressedState = false;
                mPressed = false;
                TaskManager.main().add(new Runnable() {
                    @Override
                    public void run() {
                        mLastWidth = 0;
                        ButtonWidgetView.this.requestLayout();
                    }
                }, false);
            } 
            else if(event.equals("action"))
            {
                mShouldRemovePressedState = false;
                mPressed = false;
                TaskManager.main().add(new Runnable() {
                    @Override
                    public void run() {
                        mLastWidth = 0;
                        ButtonWidgetView.this.requestLayout();
                    }
                }, false);
            }
        }
    }

    private ExtendedView getHiddenElementsHolder()
    {
        // With no root the method returns null without caching, so a later call tries again.
        if(mButtonElementsHolder==null)
        {
            WidgetLayoutView root = getRootWidgetLayoutView();
            if(root == null)
            {
                return null;
            }

            ExtendedView view = root.getHiddenElementsHolder();
            mButtonElementsHolder = view;
        }
        return mButtonElementsHolder;
    }

    //handle event in button
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        // Returning true takes every touch from the state widgets, so the button receives the
        // whole gesture itself.
        super.onInterceptTouchEvent(ev);
        return true;
    }
}
