/*
 * Base class for objects a SessionBridge creates for widget events: handleAction or interact
 * records the bridge, its session, the params, the widget key and the channel. Later calls read
 * that state back. The widget is stored as a key and looked up through WidgetUtils on each use,
 * and triggerWidgetEvent sends nothing when that lookup gives null. Subclasses override
 * getParamsKeyForEvent to choose the key under which params are attached to widget events. The
 * disk helpers read flags from a "disk" map inside params.
 */
package com.evdarix.ml451.core.session;

import android.app.Activity;

import com.evdarix.ml451.core.activity.ML451Activity;
import com.evdarix.ml451.core.additions.KeyedStore;
import com.evdarix.ml451.core.additions.Lists;
import com.evdarix.ml451.core.additions.TaskManager;
import com.evdarix.ml451.core.additions.object.ExtendedObject;
import com.evdarix.ml451.core.widget.base.WidgetUtils;
import com.evdarix.ml451.core.widget.base.WidgetView;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunctionsManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SessionAdapter extends ExtendedObject {

    protected String mChannel;
    /**
     * Stores only the widget key, so the widget is looked up fresh each time instead of being
     * held.
     */
    protected Object mWidgetKey;
    protected SessionBridge mBridge;
    protected Map<String, Object> mParams;
    /**
     * Stays null unless setVariables is called; the bridge calls it only when the notification
     * carried a map of variables.
     */
    protected Map<String, Object> mVariables = null;
    protected Session mSession;
    protected SessionAdapter mSelf = this;


    public WidgetView getWidget() {
        return WidgetUtils.getWidgetForKey(mWidgetKey);
    }

    public SessionBridge getBridge() {
        return mBridge;
    }

    public Map<String, Object> getParams() {
        return mParams;
    }

    public Session getSession() {
        return mSession;
    }

    public String getChannel() {
        return mChannel;
    }


    /**
     * Stores the same state as interact; actions enter through this method and assets through
     * interact. bridge must be non-null because getSession is called on it.
     */
    public void handleAction(SessionBridge bridge, Map<String, Object> params, WidgetView widget, String channel) {
        mBridge = bridge;
        mParams = params;
        mSession = bridge.getSession();
        Object widgetKey = null;
        if (widget != null)
            widgetKey = widget.getKey();
        mWidgetKey = widgetKey;
        mChannel = channel;
    }


    public void interact(SessionBridge bridge, Map<String, Object> params, WidgetView widget, String channel) {
        mBridge = bridge;
        mParams = params;
        mSession = bridge.getSession();
        Object widgetKey = null;
        if (widget != null)
            widgetKey = widget.getKey();
        mWidgetKey = widgetKey;
        mChannel = channel;
    }


    public void triggerWidgetEvent(String event, Object data) {
        WidgetView widgetView = getWidget();
        if (widgetView != null) {
            Map<String, Object> map = null;
            // Data that is not a map is dropped, and a map is copied so the caller's map is left
            // unchanged. For example, data {"error":"x"} on a SessionAsset gives
            // {"error":"x","asset":params,"channel":channel}.
            if (!(data instanceof Map))
                map = new HashMap<String, Object>();
            else
                map = new HashMap<String, Object>((Map<String, Object>)data);
            map.put(getParamsKeyForEvent(), mParams);
            map.put("channel", mChannel);
            widgetView.triggerWidgetEvent(event, map);
        }
    }


    /**
     * getTaskManager()
     * @return The session adapter thread manager
     */
    public TaskManager getTaskManager() {
        // Looked up on every call by one fixed name that all adapters use.
        return TaskManager.byName("mlsession-adapter");
    }

    /**
     * getStore()
     * @return This widget Keyed Store
     */
    public KeyedStore getStore() {
        return KeyedStore.byName("mlwidget");
    }




    public boolean shouldStoreToDiskOnSuccess() {
        Object disk = mParams.get("disk");
        // True only for params shaped like {"disk":{"success":"store"}}.
        return disk instanceof Map && "store".equals(((Map<String, Object>)disk).get("success"));
    }


    public boolean shouldLoadFromDiskOnFailure() {
        Object disk = mParams.get("disk");
        return disk instanceof Map && "load".equals(((Map<String, Object>)disk).get("failure"));
    }


    public boolean shouldLoadFromDiskIfExists() {
        Object disk = mParams.get("disk");
        // True when disk.exists is "load" or "reload"; a disk value that is not a map gives false.
        return !(disk instanceof Map) ? false : "load".equals(((Map<String, Object>)disk).get("exists")) || "reload".equals(((Map<String, Object>)disk).get("exists"));
    }


    public boolean shouldReloadAfterReadingFromDisk() {
        // There is no type check here, so call this only after shouldLoadFromDiskIfExists has
        // returned true.
        return "reload".equals(((Map<String, Object>)mParams.get("disk")).get("exists"));
    }


    /**
     * Defines widget event data key when adapter triggers an event to widget
     * @return
     */
    protected String getParamsKeyForEvent() {
        return "params";
    }


    /**
     * Sets the widget to manage for this adapter. Pass null to clear the widget
     * @param w
     */
    public void setWidget(WidgetView w) {
        Object widgetKey = null;
        if (w != null)
            widgetKey = w.getKey();
        // Passing null clears the key, and triggerWidgetEvent then sends nothing.
        mWidgetKey = widgetKey;
    }

    public void clear() {
        // SessionBridge calls clear on an asset that a newly generated one replaces.
        release();
    }

    /**
     * Current activity.
     * @return Current activity.
     */
    public Activity getActivity() {
        // Read on each call, so the activity that is current at that moment is returned.
        return ML451Activity.getCurrent();
    }

    /**
     * Sets the variables of the action
     * @param variables The variables replacing the current ones
     */
    public void setVariables(Map<String, Object> variables) {
        mVariables = variables;
    }

    /**
     * Returns the variables for this action
     * @return The variables to execute callbacks
     */
    public Map<String, Object> getVariables() {
        return mVariables;
    }

    protected void executeSuccessOrErrorCallback(Object success, Object error, Map<String, Object> variables, Map<String, Object> value) {
        // Each callback is checked on its own: a value with both "success" and "error" keys runs
        // both, and one with neither runs none.
        if (value.get("success") != null)
            DynamicFunctionsManager.applyCallback(success, (List) Lists.asList(value), variables);
        if (value.get("error") != null)
            DynamicFunctionsManager.applyCallback(error, (List) Lists.asList(value), variables);
    }
}
