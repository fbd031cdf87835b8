/*
 * Redeems a coupon by name and reports the outcome once the catalog has refreshed. The action
 * registers itself on the bridge and observes EndRefreshCatalogAfterUseCoupon before starting
 * CouponUseOperation. On success, a queued task posts a catalog refresh whose extras name that
 * same notification; when the notification arrives, the observer runs the script callbacks with
 * its extras, unregisters from the bridge and releases. On failure the action only unregisters and
 * releases, so no script callback runs.
 */
package com.evdarix.ml451.core.dashboard.session.actions;

import android.util.Log;

import com.evdarix.kioskcore.operation.DefaultOperation;
import com.evdarix.kioskcore.operation.coupon.CouponUseOperation;
import com.evdarix.kioskcore.utils.Maps;
import com.evdarix.ml451.core.additions.NotificationCenter;
import com.evdarix.ml451.core.session.SessionAction;
import com.evdarix.ml451.core.session.SessionBridge;
import com.evdarix.ml451.core.widget.base.WidgetView;

import java.util.Map;

public class UseCouponSessionAction extends SessionAction {

    @Override
    public void handleAction(
            final SessionBridge bridge,
            Map<String, Object> params,
            WidgetView widget,
            String action) {
        super.handleAction(bridge, params, widget, action);

        bridge.addRelatedObject(this);

        // The observer is registered before the operation starts, so it is in place before any
        // refresh this action triggers can report back.
        observeNotification("EndRefreshCatalogAfterUseCoupon", new NotificationCenter.NotificationObserver(this) {

            @Override
            public void run(Object extras) {
                executeCallback((Map) extras);
                getBridge().removeRelatedObject(mSelf);
                release();
            }
        });

        // The coupon must be a Map with a String name; otherwise no operation starts and the
        // action waits on the observer alone.
        if (params.get("coupon") instanceof Map && ((Map) params.get("coupon")).get("name") instanceof String) {
            useCoupon((Map) params.get("coupon"));
        }
    }

    protected void useCoupon(final Map<String, Object> params) {

        final String name = ((String) params.get("name"));

        CouponUseOperation operation = new CouponUseOperation(getActivity());
        operation.setName(name);
        operation.setCallback(new DefaultOperation.BaseOperationCallback() {
            @Override
            public void onOperationSuccess(DefaultOperation operation, Map<String, Object> data) {

                getTaskManager().add(new Runnable() {
                    @Override
                    public void run() {
                        Log.e("451", "Coupon " + name + " used successfuly!");

                        triggerWidgetEvent("load", null);
                        // The extras carry the name of the notification observed in handleAction,
                        // linking this refresh to the observer that completes the action.
                        Map extras = Maps.asMap("info", Maps.asMap("refreshAfterProcess", true, "notificationName", "EndRefreshCatalogAfterUseCoupon"));
                        NotificationCenter.defaultCenter().post("RefreshCatalogAsset", extras);
                        NotificationCenter.defaultCenter().post("RefreshConsumableAsset");
                    }
                }, false);
            }

            @Override
            public void onOperationFailed(DefaultOperation operation, Map<String, Object> errorInfo) {

                getTaskManager().add(new Runnable() {
                    @Override
                    public void run() {
                        Log.e("451", "Use coupon " + name + " failed!");

                        getBridge().removeRelatedObject(mSelf);
                        release();
                    }
                }, false);
            }
        });
        operation.start();
    }

    protected void executeCallback(Map<String, Object> params) {
        // Callbacks come from mParams rather than from the argument, which supplies only the
        // extras from the refresh notification.
        executeSuccessOrErrorCallback(mParams.get("success"), mParams.get("error"), getVariables(), params);
    }
}
