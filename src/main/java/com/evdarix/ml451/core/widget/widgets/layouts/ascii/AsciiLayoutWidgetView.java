/*
 * Hosts child widgets arranged by an ASCII-art layout inside an AsciiLayoutView, for which this
 * widget is both adapter and listener. A list "source" is first turned into a map keyed by
 * letters. When the source changes, loadParams replaces the inner view on the main task manager,
 * parses layouts on the background task manager in continueLoadParams, then returns to the main
 * task manager to attach the view, set padding and reload. The view then calls getAsciiLayout to
 * choose a layout and getView to get the widget for each cell key, and the listener callbacks
 * release cells it removes.
 */
package com.evdarix.ml451.core.widget.widgets.layouts.ascii;

import android.widget.FrameLayout;

import com.evdarix.ml451.core.additions.AsciiLayout;
import com.evdarix.ml451.core.additions.AsciiLayoutView;
import com.evdarix.ml451.core.additions.DeviceInfo;
import com.evdarix.ml451.core.additions.TaskManager;
import com.evdarix.ml451.core.additions.Units;
import com.evdarix.ml451.core.additions.object.ExtendedView;
import com.evdarix.ml451.core.widget.base.SubwidgetLayoutWidgetView;
import com.evdarix.ml451.core.widget.base.WidgetView;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.instructions.RunnableInstruction;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AsciiLayoutWidgetView extends SubwidgetLayoutWidgetView implements AsciiLayoutView.AsciiLayoutViewAdapter, AsciiLayoutView.AsciiLayoutViewListener
{

    /**
     * Set to false on a first load (no previous params) and to true at the end of each completed
     * load.
     */
    protected boolean mLoadedOnce = false;
    /**
     * Parsed layouts keyed by "portrait", "landscape", "vertical" or "horizontal"; replaced as a
     * whole on each load.
     */
    protected Map<String, AsciiLayout> mLayouts;
    /**
     * Cell key to child widget, filled by getView; recreated empty on every source change so the
     * new view starts with no children.
     */
    protected Map<String, WidgetView> mMappedWidgets;
    protected AsciiLayoutView mAsciiLayoutView;

    public AsciiLayoutWidgetView(InstructionsEngineEnvironment environment, RunnableInstruction variablesInstructions, RunnableInstruction selfInstruction, String defaultTagName, String attrsTagName, Integer __rootEnvNumber) {
        super(environment, variablesInstructions, selfInstruction, defaultTagName, attrsTagName, __rootEnvNumber);
    }

    @Override
    protected void prepareWidgetParams(Map<String, Object> params)
    {
        //turn sources from array into map
        Object _s = params.get("source");
        // Example: source ["x", null, "y"] becomes {"a": "x", "b": "y"}; null entries are skipped
        // and use no letter, and a source that is not a list passes through unchanged.
        if(_s instanceof List)
        {
            Map<String, Object> newMap = new HashMap();
            // Holds a character code that advances once per non-null entry, so a 27th entry gets
            // the character after 'z'.
            int i = 'a';
            for(Object _o : ((List)_s))
            {
                if(_o!=null) {
                    newMap.put("" + (char) (i), _o);
                    i++;
                }
            }
            params.put("source", newMap);
        }

        super.prepareWidgetParams(params);
    }

    @Override
    protected boolean shouldLoadParamsInBackground()
    {
        return true;
    }

    @Override
    public void loadParams(final Map<String, Object> params, final Map<String, Object> previousParams, final Runnable callback)
    {
        // continueLoadParams reads mParams rather than params, so it relies on this call having
        // stored the new values first.
        super.loadParams(params, previousParams);

        if(previousParams == null)
        {
            mLoadedOnce = false;
        }

        final boolean layoutChanged = hasChangedOnKey("layout", previousParams, params);
        final boolean sourceChanged = hasChangedOnKey("source", previousParams, params);

        // When neither key changed, the callback still runs, queued on the main task manager like
        // the other paths.
        if(layoutChanged || sourceChanged)
        {
            if(sourceChanged)
            {
                // Order matters here: the old view is released and a new one built on the main
                // task manager, layouts are parsed on the background task manager, and
                // continueLoadParams goes back to the main task manager to attach the view.
                TaskManager.main().add(new Runnable() {
                    @Override
                    public void run() {

                        mMappedWidgets = null;

                        if(mAsciiLayoutView!=null)
                        {
                            mAsciiLayoutView.release();
                        }
                        mAsciiLayoutView = null;

                        mMappedWidgets = new HashMap();

                        mAsciiLayoutView = new AsciiLayoutView(getContext(), mSelf);
                        mAsciiLayoutView.setListener((AsciiLayoutWidgetView) mSelf);

                        getBackgroundTaskManager().add(new Runnable() {
                            @Override
                            public void run() {
                                continueLoadParams(params, previousParams, callback, layoutChanged, sourceChanged);
                            }
                        }, false);
                    }
                }, false);
            }
            else
            {
                // A layout-only change keeps the current view and its cell widgets and parses on
                // the calling thread.
                continueLoadParams(params, previousParams, callback, layoutChanged, sourceChanged);
            }
        }
        else
        {
            TaskManager.main().add(new Runnable() {
                @Override
                public void run() {
                    callback.run();
                }
            }, false);
        }
    }

    protected void continueLoadParams(final Map<String, Object> params, final Map<String, Object> previousParams, final Runnable callback, final boolean layoutChanged, final boolean sourceChanged)
    {

        // A map gives one layout per orientation name and ignores other keys; any other value is
        // parsed once and shared by portrait and landscape, so getAsciiLayout then never falls
        // back to vertical or horizontal.
        Object _l = mParams.get("layout");
        Map<String, AsciiLayout> _layouts = new HashMap();
        if(_l instanceof Map) {
            Map<String, Object> _lMap = (Map)_l;
            if(_lMap.containsKey("portrait"))
            {
                _layouts.put("portrait", getLayoutFromAscii(_lMap.get("portrait")));
            }
            if(_lMap.containsKey("landscape"))
            {
                _layouts.put("landscape", getLayoutFromAscii(_lMap.get("landscape")));
            }
            if(_lMap.containsKey("vertical"))
            {
                _layouts.put("vertical", getLayoutFromAscii(_lMap.get("vertical")));
            }
            if(_lMap.containsKey("horizontal"))
            {
                _layouts.put("horizontal", getLayoutFromAscii(_lMap.get("horizontal")));
            }
        } else {
            AsciiLayout _l2 = getLayoutFromAscii(_l);
            _layouts.put("portrait", _l2);
            _layouts.put("landscape", _l2);
        }
        mLayouts = _layouts;

        TaskManager.main().add(new Runnable() {
            @Override
            public void run() {

                // The new view is attached and given its adapter only here, after mLayouts is
                // ready, because the adapter reads mLayouts. Of two loads close together, the
                // first attaches the second's view, which the second then finds attached.
                if(sourceChanged && mAsciiLayoutView.getParent() == null)
                {
                    addView(mAsciiLayoutView);
                    mAsciiLayoutView.setAdapter((AsciiLayoutWidgetView) mSelf);
                }

                float padding = 0;
                if(mParams.containsKey("padding"))
                {
                    // Converts the raw padding by the device scale factor, e.g. 4 with a factor of
                    // 2 gives 8; an absent key gives 0.
                    padding = ((Number)mParams.get("padding")).floatValue() * Units.scaleFactor();
                }
                mAsciiLayoutView.setCellPadding(padding);

                float sp = 0;
                if(previousParams != null && sp > 0)
                {
                    mAsciiLayoutView.reloadData();
                }
                else
                {
                    mAsciiLayoutView.reloadData();
                }

                mLoadedOnce = true;

                callback.run();
            }
        }, false);
    }

    /**
     * Strings are parsed as whole ASCII art and lists as one entry per line; any other value, null
     * included, yields null and nothing is cached.
     */
    protected AsciiLayout getLayoutFromAscii(Object _v)
    {
        AsciiLayout l = null;
        if(_v instanceof String) {
            l = AsciiLayout.layoutWithAsciiArtString((String)_v);
        } 
        else if(_v instanceof List) {
            l = AsciiLayout.layoutWithAsciiArtLines((List)_v);
        }
        if(l != null) {
            AsciiLayout.addCachedLayout(l);
        }
        return l;
    }

    @Override
    public void willRemoveView(ExtendedView view, String key)
    {
        // Drops the widget for the key from the map before releasing it, so a later getView for
        // that key builds a new one.
        if(mMappedWidgets != null)
        {
            WidgetView wid = mMappedWidgets.remove(key);
            if(wid!=null)
            {
                wid.release();
            }
        }
    }

    @Override
    public void didRemoveView(ExtendedView view, String key)
    {
        //ensure the view is released after being removed
        view.release();
    }

    @Override
    public ExtendedView getView(String key, int width, int height, ExtendedView currentView)
    {

        // A zero-sized cell gets no view and leaves any mapped widget for that key as it is.
        if(width == 0 || height == 0)
        {
            return null;
        }

        WidgetView currentWidget = mMappedWidgets.get(key);

        // The current widget is passed so it can be reused; a null result releases and unmaps the
        // old one, otherwise the returned widget is mapped.
        currentWidget = getWidgetForKey(key, currentWidget, new FrameLayout.LayoutParams(width, height), null);

        if(currentWidget==null)
        {
            currentWidget = mMappedWidgets.remove(key);
            if(currentWidget!=null)
            {
                currentWidget.release();
                currentWidget = null;
            }
        }
        else
        {
            mMappedWidgets.put(key, currentWidget);
        }

        return currentWidget;
    }

    @Override
    public Object getAsciiLayout(int width, int height, AsciiLayout currentLayout)
    {
        // Orientation names win; if the matching one is missing, computed size decides, a square
        // counting as vertical. Example: only "vertical" and "horizontal" set and a 300 by 500
        // widget gives "vertical".
        boolean PortraitMode = DeviceInfo.isPortrait();
        Object layout;
        if(PortraitMode)
        {
            layout = mLayouts.get("portrait");
        } else {
            layout = mLayouts.get("landscape");
        }
        if(layout == null) {
            if(extended().getComputedWidth() <= extended().getComputedHeight()) {
                layout = mLayouts.get("vertical");
            } else {
                layout = mLayouts.get("horizontal");
            }
        }
        return layout;
    }

    @Override
    public void layoutSubviews(int width, int height)
    {
        super.layoutSubviews(width, height);

        if(mAsciiLayoutView!=null) {
            // Gives the inner view this widget's full size, then lays it out and asks Android for
            // a new layout pass.
            mAsciiLayoutView.extended().setWidth(width).setHeight(height);
            mAsciiLayoutView.layoutSubviews(width, height);
            mAsciiLayoutView.requestLayout();
        }
    }

    @Override
    public boolean release()
    {
        // Releases the inner view and every mapped child before the base release.
        if(mAsciiLayoutView!=null)
        {
            mAsciiLayoutView.release();
        }

        if(mMappedWidgets!=null)
        {
            for(WidgetView wid : mMappedWidgets.values())
            {
                if(wid!=null)
                {
                    wid.release();
                }
            }
        }
        return super.release();
    }
}
