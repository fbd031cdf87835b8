/*
 * Sends a catalog-issues load request through NotificationCenter and waits for the matching
 * finished notification, whose payload it passes to the script's success or error callback. The
 * action registers its observer and links itself to the bridge first, then queues the post on the
 * task manager. It unlinks and releases itself only when the reply arrives.
 */
package com.evdarix.ml451.core.dashboard.session.actions;

import com.evdarix.ml451.core.additions.NotificationCenter;
import com.evdarix.ml451.core.session.SessionAction;
import com.evdarix.ml451.core.session.SessionBridge;
import com.evdarix.ml451.core.widget.base.WidgetView;

import java.util.Map;

public class LoadCatalogIssuesSessionAction extends SessionAction {
    @Override
    public void handleAction(final SessionBridge bridge, final Map<String, Object> params, final WidgetView widget, final String target) {
        super.handleAction(bridge, params, widget, target);

        // Set up before the request is posted, so a reply cannot arrive unobserved.
        observeNotification("LoadCatalogIssuesActionFinished", new NotificationCenter.NotificationObserver(this) {
            @Override
            public void run(Object data) {
                executeSuccessOrErrorCallback(
                    mParams.get("success"), mParams.get("error"), getVariables(),
                    (Map<String, Object>)data
                );

                getBridge().removeRelatedObject(mSelf);
                LoadCatalogIssuesSessionAction.this.release();
            }
        });

        getBridge().addRelatedObject(this);

        getTaskManager().add(new Runnable() {
            @Override
            public void run() {
                NotificationCenter.defaultCenter().post("LoadCatalogIssuesAction", params);
            }
        }, false);
    }
}
