/*
 * Handles a subscription request by running the base session handling, then answering through the
 * callbacks in params, passing its variables or a fixed purchase-failure message, and releasing
 * itself.
 */
package com.evdarix.ml451.core.dashboard.session.actions;

import com.evdarix.kioskcore.utils.Maps;
import com.evdarix.ml451.core.session.SessionAction;
import com.evdarix.ml451.core.session.SessionBridge;
import com.evdarix.ml451.core.widget.base.WidgetView;

import java.util.Map;

public class RequestSubscriptionSessionAction extends SessionAction {
    @Override
    public void handleAction(final SessionBridge bridge, final Map<String, Object> params, final WidgetView widget, final String target) {
        super.handleAction(bridge, params, widget, target);

        // The callbacks come from the "success" and "error" entries in params; the one-entry map
        // is the error payload.
        this.executeSuccessOrErrorCallback(params.get("success"), params.get("error"), this.getVariables(), Maps.asMap("error", "Unable to purchase subscription."));

        // Runs last, after the callback call has returned.
        this.release();
    }
}
