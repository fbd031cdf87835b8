/*
 * Starts an in-app purchase of a term from a session action: it pulls the term's mid and first
 * product id out of the params, and only when both are present does it run a
 * TermPurchaseOperation. The operation's callback routes the result to the script callbacks named
 * by params success or error. A success also posts notifications asking catalog and consumable
 * assets to refresh. When either value is missing, the action releases at once without starting
 * any operation.
 */
package com.evdarix.ml451.core.dashboard.session.actions;

import com.evdarix.kioskcore.operation.DefaultOperation;
import com.evdarix.kioskcore.operation.inapppurchase.TermPurchaseOperation;
import com.evdarix.kioskcore.utils.Lists;
import com.evdarix.ml451.core.additions.NotificationCenter;
import com.evdarix.ml451.core.session.SessionAction;
import com.evdarix.ml451.core.session.SessionBridge;
import com.evdarix.ml451.core.widget.base.WidgetView;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunctionsManager;

import java.util.List;
import java.util.Map;

public class RequestTermSessionAction extends SessionAction {

    @Override
    public void handleAction(final SessionBridge bridge,
                             final Map<String, Object> params,
                             WidgetView widget,
                             String action) {
        super.handleAction(bridge, params, widget, action);

        String mid = null;
        String productId = null;
        if (params.get("term") instanceof Map) {
            mid = (String) ((Map) params.get("term")).get("mid");
        }
        // Only the first product id is used; for term {mid: "m1", product_ids: ["p1", "p2"]} the
        // purchase uses mid m1 and product p1, while an empty or absent list leaves productId
        // null.
        if (params.get("term") instanceof Map && ((Map) params.get("term")).get("product_ids") instanceof List && ((List) ((Map) params.get("term")).get("product_ids")).size() > 0) {
            productId = (String) ((List) ((Map) params.get("term")).get("product_ids")).get(0);
        }

        if (mid != null && productId != null) {
            TermPurchaseOperation operation = new TermPurchaseOperation(getActivity());
            operation.setTermMID(mid);
            operation.setProductIdentifier(productId);
            operation.setCallback(new DefaultOperation.BaseOperationCallback() {
                @Override
                public void onOperationSuccess(DefaultOperation operation, Map<String, Object> data) {

                    // The result data, the tag purchase and null are packed into one argument list
                    // for the success callback, which is applied with the action's variables.
                    DynamicFunctionsManager.applyCallback(params.get("success"), (List) Lists.asList(data, "purchase", null), getVariables());

                    NotificationCenter.defaultCenter().post("RefreshCatalogAsset");
                    NotificationCenter.defaultCenter().post("RefreshConsumableAsset");
                }

                @Override
                public void onOperationFailed(DefaultOperation operation, Map<String, Object> error) {

                    DynamicFunctionsManager.applyCallback(params.get("error"), (List) Lists.asList(error, "purchase", null), getVariables());
                }
            });
            operation.start();

        } else release();
    }
}
