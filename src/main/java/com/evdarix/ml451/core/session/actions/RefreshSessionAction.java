/*
 * Turns a refresh action into "RefreshAction_" notifications, one per target, which assets such as
 * JSONSessionAsset observe in order to fetch again.
 */
package com.evdarix.ml451.core.session.actions;

import com.evdarix.ml451.core.additions.NotificationCenter;
import com.evdarix.ml451.core.session.SessionAction;
import com.evdarix.ml451.core.session.SessionBridge;
import com.evdarix.ml451.core.widget.base.WidgetView;

import java.util.HashMap;
import java.util.Map;

public class RefreshSessionAction extends SessionAction {

	@Override
	public void handleAction(SessionBridge bridge, Map<String, Object> properties, WidgetView widget, String defaultTarget) {

		super.handleAction(bridge, properties, widget, defaultTarget);

		// A string "target" takes precedence over "targets". For a HashMap only its values name
		// targets; for example {"x": "news"} posts "RefreshAction_news".
		if (properties.get("target") instanceof String) {
			NotificationCenter.defaultCenter().post("RefreshAction_" + properties.get("target"));
		} else if (properties.get("targets") instanceof HashMap) {
			HashMap<String, String> targets = (HashMap<String, String>) properties.get("targets");
			for (String target : targets.values()) {
				NotificationCenter.defaultCenter().post("RefreshAction_" + target);
			}
		}
	}
}
