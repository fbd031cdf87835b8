/*
 * Queues a task that posts the library-issues load request with the caller's params and then
 * releases the action. It waits for no reply and runs no callback, unlike the catalog loader.
 */
package com.evdarix.ml451.core.dashboard.session.actions;

import com.evdarix.ml451.core.additions.NotificationCenter;
import com.evdarix.ml451.core.session.SessionAction;
import com.evdarix.ml451.core.session.SessionBridge;
import com.evdarix.ml451.core.widget.base.WidgetView;

import java.util.Map;

public class LoadLibraryIssuesSessionAction extends SessionAction {
    @Override
    public void handleAction(final SessionBridge bridge, final Map<String, Object> params, final WidgetView widget, final String target) {
        super.handleAction(bridge, params, widget, target);

        getTaskManager().add(new Runnable() {
            @Override
            public void run() {
                NotificationCenter.defaultCenter().post("LoadLibraryIssuesAction", params);
                // Released inside the queued task, after the post, not when handleAction returns.
                LoadLibraryIssuesSessionAction.this.release();
            }
        }, false);
    }
}
