/*
 * Removes one issue from the Library singleton, found by the "mid" inside the params' "issue" map,
 * and releases the action.
 */
package com.evdarix.ml451.core.dashboard.session.actions;

import com.evdarix.kioskcore.library.Library;
import com.evdarix.kioskcore.library.LibraryIssue;
import com.evdarix.ml451.core.session.SessionAction;
import com.evdarix.ml451.core.session.SessionBridge;
import com.evdarix.ml451.core.widget.base.WidgetView;

import java.util.Map;

public class RemoveIssueSessionAction extends SessionAction {
    @Override
    public void handleAction(final SessionBridge bridge, final Map<String, Object> params, final WidgetView widget, final String target) {
        super.handleAction(bridge, params, widget, target);

        // Without an issue map nothing is looked up; the action is just released.
        if (!(params.get("issue") instanceof Map)) {
            this.release();
            return;
        }

        Library library = Library.getInstance();
        LibraryIssue issue = library.getIssueForMID((String) ((Map) params.get("issue")).get("mid"));

        // An unknown mid gives null and removes nothing.
        if (issue != null) {
            library.removeIssue(issue);
        }

        this.release();
    }
}
