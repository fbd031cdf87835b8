/*
 * Finishes the activity that hosts the calling widget; the widget's context is cast to Activity,
 * so a widget in any other context makes the cast throw.
 */
package com.evdarix.ml451.core.widget.engine.functions.ui;

import android.app.Activity;
import android.content.Context;

import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunction;

import java.util.List;
import java.util.Map;

/**
 * Close the current activity
 */
public class CloseDynamicFunction extends DynamicFunction {

    @Override
    public Object getValue(List<Object> arguments, InstructionsEngineEnvironment env, Map<String, Object> variables) {

        // Close the current activity
        Context context = env.getWidget().getContext();
        ((Activity) context).finish();

        // Returns null because there is no value to give back to the script.
        return null;

    }

}
