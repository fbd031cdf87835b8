/*
 * Mirrors the local Library into the session. interact starts the asset only once and subscribes
 * to three notifications that each republish. It then publishes at once. Every publish runs on the
 * asset's task manager, rebuilds the whole list and fires the widget's "load" event.
 */
package com.evdarix.ml451.core.dashboard.session.assets;

import com.evdarix.kioskcore.library.Library;
import com.evdarix.kioskcore.library.LibraryIssue;
import com.evdarix.ml451.core.additions.NotificationCenter;
import com.evdarix.ml451.core.session.SessionAsset;
import com.evdarix.ml451.core.session.SessionBridge;
import com.evdarix.ml451.core.widget.base.WidgetView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The issues of the local Library (their raw catalog data) published as <target>.all, again on
 * each library change ("AllIssuesUpdated"), "LoadLibraryIssuesAction" and "RefreshAction_<target>".
 */
public class LibrarySessionAsset extends SessionAsset {

    @Override
    public void interact(SessionBridge bridge, Map<String, Object> params, WidgetView widget, String channel) {
        // Check if the asset is already started
        if (getBridge() != null) {
            // An asset that is already bound to a bridge returns here, so its observers are never
            // added a second time.
            return;
        }

        super.interact(bridge, params, widget, channel);

        for (String notificationName : new String[] {"AllIssuesUpdated", "LoadLibraryIssuesAction", "RefreshAction_" + getTarget()}) {
            observeNotification(notificationName, new NotificationCenter.NotificationObserver(this) {
                @Override
                public void run(Object object) {
                    publishIssues();
                }
            });
        }

        // The first publish doesn't wait for any of the notifications.
        publishIssues();
    }

    private void publishIssues() {
        getTaskManager().add(new Runnable() {
            @Override
            public void run() {
                List<Map<String, Object>> issues = new ArrayList<Map<String, Object>>();
                // The loop walks a copy of the library's issue list, so it reads a fixed snapshot.
                for (LibraryIssue issue : new ArrayList<LibraryIssue>(Library.getInstance().getIssues())) {
                    issues.add(issue.getRawIssueData());
                }

                // The new list replaces the previous value. An empty library publishes an empty
                // list.
                getSession().put(getPrefixedKey("all"), issues);
                triggerWidgetEvent("load", null);
            }
        }, false);
    }
}
