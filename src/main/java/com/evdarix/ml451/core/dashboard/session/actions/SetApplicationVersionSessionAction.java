/*
 * Stores a default application version sent by a session action: when params version is a Map, a
 * queued task saves it in UserDefaults under ApplicationDefaultVersion and releases the action.
 */
package com.evdarix.ml451.core.dashboard.session.actions;

import android.util.Log;

import com.evdarix.ml451.core.additions.UserDefaults;
import com.evdarix.ml451.core.session.SessionAction;
import com.evdarix.ml451.core.session.SessionBridge;
import com.evdarix.ml451.core.widget.base.WidgetView;

import java.util.Map;

public class SetApplicationVersionSessionAction extends SessionAction {

    @Override
    public void handleAction(
            SessionBridge bridge,
            Map<String, Object> params,
            WidgetView widget,
            String action) {
        super.handleAction(bridge, params, widget,action);

        if (params.get("version") instanceof Map) {
            setDefaultVersion((Map) params.get("version"));
        }
    }

    private void setDefaultVersion(final Map<String, Object> version) {
        getTaskManager().add(new Runnable() {
            @Override
            public void run() {
                // An empty or non-String mid is not saved, but the release below runs either way,
                // so the action ends whether or not anything was stored.
                if (version.get("mid") instanceof String && ((String) version.get("mid")).length() > 0) {
                    UserDefaults.save(getActivity(), "ApplicationDefaultVersion", version);
                    Log.i("451", "Default version: " + version);
                }
                release();
            }
        }, false);
    }
}
