/*
 * Answers a restore-transactions request without doing any restore work: it immediately hands the
 * params success and error callbacks to executeSuccessOrErrorCallback, along with an extras map
 * carrying a fixed error message, and then releases the action.
 */
package com.evdarix.ml451.core.dashboard.session.actions;

import com.evdarix.kioskcore.utils.Maps;
import com.evdarix.ml451.core.session.SessionAction;
import com.evdarix.ml451.core.session.SessionBridge;
import com.evdarix.ml451.core.widget.base.WidgetView;

import java.util.Map;

public class RestoreTransactionsSessionAction extends SessionAction {

    @Override
    public void handleAction(SessionBridge bridge,
                             Map<String, Object> params,
                             WidgetView widget,
                             String action) {
        super.handleAction(bridge, params, widget, action);

        executeSuccessOrErrorCallback(params.get("success"), params.get("error"), getVariables(), Maps.asMap(new Object[]{"error", "Unable to restore transactions."}));
        release();
    }
}
