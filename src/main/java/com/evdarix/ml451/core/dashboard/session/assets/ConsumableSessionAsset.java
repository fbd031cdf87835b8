/*
 * Loads the kiosk's consumable list through a retrieve operation and publishes it to the session
 * under three indexes and to a static list shared across instances. A fetch runs on the first
 * interaction and again whenever the target-specific refresh action or the general consumable
 * refresh notification is posted. Overlapping requests are coalesced: while a fetch is running,
 * new requests only set a flag, and the finishing callback then starts exactly one more fetch.
 * Success and failure each post the end-of-activity and issues-updated notifications and emit a
 * widget event.
 */
package com.evdarix.ml451.core.dashboard.session.assets;

import com.evdarix.kioskcore.operation.DefaultOperation;
import com.evdarix.kioskcore.operation.consumable.ConsumableRetrieveOperation;
import com.evdarix.kioskcore.utils.Maps;
import com.evdarix.ml451.core.additions.DeepCopy;
import com.evdarix.ml451.core.additions.NotificationCenter;
import com.evdarix.ml451.core.session.SessionAsset;
import com.evdarix.ml451.core.session.SessionBridge;
import com.evdarix.ml451.core.widget.base.WidgetView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConsumableSessionAsset extends SessionAsset {
    /**
     * Shared by every instance. This code only ever replaces the list, never edits it in place: a
     * successful load installs the new list, and any failure installs an empty one.
     */
    private static List<Map<String, Object>> sSharedConsumables = new ArrayList<>();
    /**
     * Guards the reassignment and the reading of the shared list reference.
     */
    private static final Object sLock = new Object();
    /**
     * These per-instance flags coalesce refreshes. For example, three requests that arrive during
     * one fetch set the pending flag three times but cause only one follow-up fetch.
     */
    private boolean mIsRefreshingConsumables = false;
    private boolean mShouldRefreshConsumablesAgain = false;

    @Override
    public void interact(SessionBridge bridge, Map<String, Object> params, WidgetView widget, String name) {
        if (getBridge() == null) {
            super.interact(bridge, params, widget, name);
            fetchConsumables();
            // The refresh name includes the target, so each instance answers only to its own
            // refresh action as well as to the global one.
            observeNotification("RefreshAction_" + getTarget(), new NotificationCenter.NotificationObserver(this) {
                @Override
                public void run(Object obj) {
                    fetchConsumables();
                }
            });
            observeNotification("RefreshConsumableAsset", new NotificationCenter.NotificationObserver(this) {
                @Override
                public void run(Object obj) {
                    fetchConsumables();
                }
            });
        }
    }

    /**
     * Returns the current list reference read under the lock. After a successful load, this is the
     * same list object published under the "all" key.
     */
    public static List<Map<String, Object>> getSharedConsumables() {
        List<Map<String, Object>> list;
        synchronized (sLock) {
            list = sSharedConsumables;
        }
        return list;
    }

    private void fetchConsumables() {
        if (this.mIsRefreshingConsumables) {
            this.mShouldRefreshConsumablesAgain = true;
            return;
        }
        this.mIsRefreshingConsumables = true;
        // Paired with the "EndActivity" posted first in both callbacks, so every started fetch
        // ends its activity indicator once.
        NotificationCenter.defaultCenter().post("BeginActivity");
        ConsumableRetrieveOperation consumableRetrieveOperation = new ConsumableRetrieveOperation(getActivity());
        consumableRetrieveOperation.setCallback(new DefaultOperation.BaseOperationCallback() {
            @Override
            public void onOperationSuccess(DefaultOperation operation, final Map<String, Object> result) {
                ConsumableSessionAsset.this.getTaskManager().add(new Runnable() {
                    @SuppressWarnings("unchecked")
                    @Override
                    public void run() {
                        NotificationCenter.defaultCenter().post("EndActivity");
                        // A result whose "value" is not a List is handled like a failure: the
                        // shared list is emptied and the session target is cleared.
                        if (result.get("value") instanceof List) {
                            List<Map<String, Object>> consumables = (List) result.get("value");
                            Map<String, Map<String, Object>> consumablesByMID = new HashMap();
                            Map<String, List<Map<String, Object>>> consumablesBySaleMID = new HashMap();
                            // The list is deep-copied, so the session and the shared list hold
                            // data independent of the operation's result object.
                            List<Map<String, Object>> newConsumables = (List) DeepCopy.of(consumables);
                            for (Map<String, Object> consumable : newConsumables) {
                                // Indexed by mid. If two consumables share a mid, the later one
                                // replaces the earlier in by_mid.
                                consumablesByMID.put((String) consumable.get("mid"), consumable);
                                // Only consumables whose sale map has a mid are grouped. For
                                // example, two consumables with sale mid "s1" give by_sale {"s1":
                                // [c1, c2]}, and consumables without a sale appear in no group.
                                if (consumable.get("sale") instanceof Map) {
                                    Map<String, Object> sale = (Map) consumable.get("sale");
                                    if (sale.get("mid") != null) {
                                        if (!consumablesBySaleMID.containsKey((String) sale.get("mid"))) {
                                            consumablesBySaleMID.put((String) sale.get("mid"), new ArrayList());
                                        }
                                        ((List) consumablesBySaleMID.get((String) sale.get("mid"))).add(consumable);
                                    }
                                }
                            }
                            synchronized (ConsumableSessionAsset.sLock) {
                                sSharedConsumables = newConsumables;
                            }
                            // All three indexes are published in one putAll and share the same
                            // consumable map objects.
                            ConsumableSessionAsset.this.getSession()
                                    .putAll(Maps.asMap(ConsumableSessionAsset.this.getPrefixedKey("all"), newConsumables, ConsumableSessionAsset.this.getPrefixedKey("by_mid"), consumablesByMID, ConsumableSessionAsset.this.getPrefixedKey("by_sale"), consumablesBySaleMID));
                            ConsumableSessionAsset.this.triggerWidgetEvent("load", null);
                        } else {
                            synchronized (ConsumableSessionAsset.sLock) {
                                ConsumableSessionAsset.sSharedConsumables = new ArrayList();
                            }
                            ConsumableSessionAsset.this.getSession().put(ConsumableSessionAsset.this.getTarget(), null);
                            ConsumableSessionAsset.this.triggerWidgetEvent("error", Maps.asMap("error", "Invalid consumable result."));
                        }
                        // This is posted after the session and the shared list are updated, so
                        // listeners see the new consumables.
                        NotificationCenter.defaultCenter().post("AllIssuesUpdated");
                        // The busy flag is cleared before the pending check, so the follow-up
                        // fetchConsumables call actually starts a request instead of just setting
                        // the flag again.
                        ConsumableSessionAsset.this.mIsRefreshingConsumables = false;
                        if (ConsumableSessionAsset.this.mShouldRefreshConsumablesAgain) {
                            ConsumableSessionAsset.this.mShouldRefreshConsumablesAgain = false;
                            ConsumableSessionAsset.this.fetchConsumables();
                        }
                    }
                }, false);
            }

            @Override
            public void onOperationFailed(DefaultOperation operation, final Map<String, Object> error) {
                ConsumableSessionAsset.this.getTaskManager().add(new Runnable() {
                    @Override
                    public void run() {
                        NotificationCenter.defaultCenter().post("EndActivity");
                        synchronized (ConsumableSessionAsset.sLock) {
                            ConsumableSessionAsset.sSharedConsumables = new ArrayList();
                        }
                        // On failure the target key itself is set to null rather than clearing the
                        // individual prefixed keys.
                        ConsumableSessionAsset.this.getSession().put(ConsumableSessionAsset.this.getTarget(), null);
                        NotificationCenter.defaultCenter().post("AllIssuesUpdated");
                        ConsumableSessionAsset.this.triggerWidgetEvent("error", Maps.asMap("error", error));
                        // This follows the same busy and pending hand-off as the success path, so
                        // a refresh requested during a failed fetch still runs.
                        ConsumableSessionAsset.this.mIsRefreshingConsumables = false;
                        if (ConsumableSessionAsset.this.mShouldRefreshConsumablesAgain) {
                            ConsumableSessionAsset.this.mShouldRefreshConsumablesAgain = false;
                            ConsumableSessionAsset.this.fetchConsumables();
                        }
                    }
                }, false);
            }
        });
        consumableRetrieveOperation.start();
    }
}
