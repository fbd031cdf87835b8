/*
 * Shows a one-button alert dialog from a script call. The dialog is built and shown inside a
 * runnable queued on the main task manager, so getValue returns null at once without waiting for
 * the user. The first argument is either an options map with title, message and an optional close
 * label, or any other value, which is used as the message.
 */
package com.evdarix.ml451.core.widget.engine.functions.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.evdarix.ml451.core.additions.Maps;
import com.evdarix.ml451.core.additions.TaskManager;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunction;

import java.util.List;
import java.util.Map;

/**
 * Display a basic text alert over the current activity
 */
public class AlertDynamicFunction extends DynamicFunction {

    @Override
    public Object getValue(final List<Object> arguments, final InstructionsEngineEnvironment env, Map<String, Object> variables) {

        TaskManager.main().add(new Runnable() {
            @Override
            public void run() {

                // Parse the dialog extra arguments:
                Map<String, Object> options;
                if (arguments.get(0) instanceof Map) {
                    options = (Map<String, Object>) arguments.get(0);
                } else {
                    // A plain value such as "Saved" becomes message "Saved" with title
                    // "Information" and the default OK button.
                    options = Maps.asMap("message", arguments.get(0), "title", "Information");
                }

                // String.valueOf turns a missing key into the text "null", so an options map
                // without a title shows "null" as its title.
                String title = String.valueOf(options.get("title"));
                String message = String.valueOf(options.get("message"));
                String close = "OK";
                if (options.containsKey("close")) {
                    close = String.valueOf(options.get("close"));
                }

                // Build the alert dialog:
                AlertDialog.Builder builder = new AlertDialog.Builder(env.activity);

                builder.setMessage(message).setTitle(title);
                // The click handler is empty, so pressing the button only closes the dialog
                // through the standard AlertDialog behaviour.
                builder.setPositiveButton(close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {}
                });

                // Show the alert dialog:
                AlertDialog dialog = builder.create();
                dialog.show();

            }
        }, false);

        return null;

    }

}
