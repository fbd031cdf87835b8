/*
 * Bundles the state that instruction engine code passes along, such as the data source, activity,
 * parameters and current widget. The copy constructor starts a new environment from an existing
 * one's values. The widget is stored only as a key, which getWidget resolves on each call.
 */
package com.evdarix.ml451.core.widget.engine;

import android.app.Activity;
import android.view.ViewGroup;

import com.evdarix.ml451.core.additions.object.ExtendedObject;
import com.evdarix.ml451.core.session.SessionReader;
import com.evdarix.ml451.core.widget.base.WidgetLayoutDataSource;
import com.evdarix.ml451.core.widget.base.WidgetUtils;
import com.evdarix.ml451.core.widget.base.WidgetView;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunctionsManager;

import java.util.Map;

public class InstructionsEngineEnvironment extends ExtendedObject
{
    public DynamicFunctionsManager functions;

    private Object mWidgetKey;

    public WidgetLayoutDataSource dataSource;

    public SessionReader context;

    public Activity activity;

    public String directoryPath;

    public ViewGroup.LayoutParams layout;

    public Map<String, Object> params;

    public Integer parentContextNumber;

    public Object getWidgetKey()
    {
        return mWidgetKey;
    }

    public InstructionsEngineEnvironment(){}

    /**
     * Copies every field by reference, so the params map and the other objects are shared with
     * env, and changes to the map show through both
     */
    public InstructionsEngineEnvironment(InstructionsEngineEnvironment env)
    {
        context = env.context;
        functions = env.functions;
        mWidgetKey = env.mWidgetKey;
        dataSource = env.dataSource;
        directoryPath = env.directoryPath;
        layout = env.layout;
        params = env.params;
        parentContextNumber = env.parentContextNumber;

        activity = env.activity;
    }

    /**
     * Looks the key up on each call. If the lookup finds nothing, the key is dropped, so later
     * calls return null at once without looking up again
     */
    public WidgetView getWidget()
    {
        WidgetView widget;
        if (mWidgetKey != null) {
            widget = WidgetUtils.getWidgetForKey(mWidgetKey);
            if (widget == null) {
                mWidgetKey = null;
            }
        } else {
            widget = null;
        }

        return widget;
    }

    public void setWidget(WidgetView widget) {
        mWidgetKey = (widget == null) ? null : widget.getKey();
    }

}
