/*
 * Opens a sub-activity for a script call. It reads "source" from the first argument's map, bundles
 * it with the engine environment and the caller's variables, and registers that bundle with the
 * current top-level activity. Only the returned identifier is put in the intent extra. Any
 * failure, such as a non-Activity context or a missing argument, is logged and swallowed.
 */
package com.evdarix.ml451.core.widget.engine.functions.ui;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.evdarix.ml451.core.activity.ML451Activity;
import com.evdarix.ml451.core.activity.ML451SubActivity;
import com.evdarix.ml451.core.additions.Maps;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunction;

import java.util.List;
import java.util.Map;

public class ActivityDynamicFunction extends DynamicFunction {

    @Override
    public Object getValue(List<Object> arguments, InstructionsEngineEnvironment env, Map<String, Object> variables) {

        try {

            // Find the current activity
            Activity currentActivity = (Activity) env.getWidget().getContext();

            // Retrieve the organized meta data
            Map<String, Object> params = (Map<String, Object>) arguments.get(0);
            Map<String, Object> info = Maps.asMap(
                    "source", params.get("source"),
                    "env", env,
                    "variables", variables
            );

            // Build an intent to send the data
            Intent intent = new Intent();
            intent.setClass(currentActivity, ML451SubActivity.class);
            // The info map holds live objects such as env, so it is stored in the current activity
            // and only its key travels in the intent.
            intent.putExtra("ML451WidgetInstructionIdentifier", ML451Activity.getCurrent().putWidgetInstructionInfo(info));

            // Start the related activity
            currentActivity.startActivity(intent);

        } catch (Throwable e) {

            Log.e("451", e.getMessage(), e);

        }

        // Null is returned on success and on failure alike, so the script cannot tell whether the
        // activity started.
        return null;

    }

}
