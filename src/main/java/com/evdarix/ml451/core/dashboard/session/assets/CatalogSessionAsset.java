package com.evdarix.ml451.core.dashboard.session.assets;

import com.evdarix.kioskcore.library.Library;
import com.evdarix.kioskcore.library.LibraryIssue;
import com.evdarix.kioskcore.operation.DefaultOperation;
import com.evdarix.kioskcore.operation.KioskCoreContext;
import com.evdarix.kioskcore.operation.catalog.CatalogRetrieveOperation;
import com.evdarix.kioskcore.operation.inapppurchase.ProductPriceRetrieveOperation;
import com.evdarix.kioskcore.utils.Booleans;
import com.evdarix.kioskcore.utils.Maps;
import com.evdarix.ml451.core.additions.NotificationCenter;
import com.evdarix.ml451.core.session.SessionAsset;
import com.evdarix.ml451.core.session.SessionBridge;
import com.evdarix.ml451.core.widget.base.WidgetView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The catalog of issues for the device and the current members, retrieved in the accepted release
 * formats and published as <target>.all. It loads again on "RefreshCatalogAsset" (then posts the
 * info's notificationName when refreshAfterProcess is set), "RefreshAction_<target>" and
 * "LoadCatalogIssuesAction" (then posts "LoadCatalogIssuesActionFinished"), each with success or
 * error. After each load the issue assets resync and the prices of the issues' products are asked.
 */
public class CatalogSessionAsset extends SessionAsset {

    /**
     * The last started catalog; an empty one before any starts, so issue assets can always ask.
     */
    private static CatalogSessionAsset sInstance = new CatalogSessionAsset();

    private Map<String, Map<String, Object>> mIssuesByMID = new ConcurrentHashMap<String, Map<String, Object>>();

    public static CatalogSessionAsset getInstance() {
        return sInstance;
    }

    /**
     * The raw catalog issue, or null when the catalog doesn't hold it.
     */
    public Map<String, Object> getIssueData(String mid) {
        return mIssuesByMID.get(mid);
    }

    /**
     * The library status of the issue in lower case ("available", "paused", ...), else
     * "downloadable" when it has a right, else "none".
     */
    public String getIssueStatus(Map<String, Object> issue) {
        String mid = (String) issue.get("mid");
        LibraryIssue libraryIssue = Library.getInstance().getIssueForMID(mid);
        if (libraryIssue != null) {
            return libraryIssue.getContentStatus().name().toLowerCase();
        }
        Map<String, Object> issueData = getIssueData(mid);
        return Booleans.asBoolean((issueData != null ? issueData : issue).get("has_right")) ? "downloadable" : "none";
    }

    @Override
    public void interact(SessionBridge bridge, Map<String, Object> params, WidgetView widget, String channel) {
        // Check if the asset is already started
        if (getBridge() != null) {
            return;
        }

        super.interact(bridge, params, widget, channel);
        sInstance = this;

        observeNotification("RefreshCatalogAsset", new NotificationCenter.NotificationObserver(this) {
            @Override
            public void run(Object object) {
                Map<String, Object> info = (object instanceof Map) ? (Map<String, Object>) ((Map) object).get("info") : null;
                retrieveCatalog((info != null && Booleans.asBoolean(info.get("refreshAfterProcess"))) ? (String) info.get("notificationName") : null);
            }
        });

        observeNotification("RefreshAction_" + getTarget(), new NotificationCenter.NotificationObserver(this) {
            @Override
            public void run(Object object) {
                retrieveCatalog(null);
            }
        });

        observeNotification("LoadCatalogIssuesAction", new NotificationCenter.NotificationObserver(this) {
            @Override
            public void run(Object object) {
                retrieveCatalog("LoadCatalogIssuesActionFinished");
            }
        });

        retrieveCatalog(null);
    }

    /**
     * @param notificationName Posted once loaded, with {success: true} or {error: error}; may be null
     */
    private void retrieveCatalog(final String notificationName) {
        NotificationCenter.defaultCenter().post("BeginActivity");

        CatalogRetrieveOperation operation = new CatalogRetrieveOperation(getActivity());
        operation.setAcceptFormats(KioskCoreContext.retrieveIssueFormats(KioskCoreContext.defaultContext().getReleaseFormat()));
        operation.setCallback(new DefaultOperation.BaseOperationCallback() {
            @Override
            public void onOperationSuccess(DefaultOperation operation, final Map<String, Object> result) {
                getTaskManager().add(new Runnable() {
                    @Override
                    public void run() {
                        NotificationCenter.defaultCenter().post("EndActivity");

                        List<Map<String, Object>> issues = (result.get("value") instanceof List) ? (List<Map<String, Object>>) result.get("value") : new ArrayList<Map<String, Object>>();
                        Map<String, Map<String, Object>> issuesByMID = new ConcurrentHashMap<String, Map<String, Object>>();
                        Set<String> productIdentifiers = new HashSet<String>();

                        for (Map<String, Object> issue : issues) {
                            issuesByMID.put((String) issue.get("mid"), issue);
                            if (issue.get("product_ids") instanceof List && ((List) issue.get("product_ids")).size() > 0) {
                                productIdentifiers.add((String) ((List) issue.get("product_ids")).get(0));
                            }
                        }
                        mIssuesByMID = issuesByMID;

                        getSession().put(getPrefixedKey("all"), issues);
                        triggerWidgetEvent("load", null);
                        NotificationCenter.defaultCenter().post("AllIssuesUpdated");

                        if (notificationName != null) {
                            NotificationCenter.defaultCenter().post(notificationName, Maps.asMap("success", true));
                        }

                        ProductPriceRetrieveOperation priceOperation = new ProductPriceRetrieveOperation(getActivity());
                        priceOperation.setProductIdentifiers(productIdentifiers);
                        priceOperation.start();
                    }
                }, false);
            }

            @Override
            public void onOperationFailed(DefaultOperation operation, final Map<String, Object> error) {
                getTaskManager().add(new Runnable() {
                    @Override
                    public void run() {
                        NotificationCenter.defaultCenter().post("EndActivity");

                        triggerWidgetEvent("error", Maps.asMap("error", error));

                        if (notificationName != null) {
                            NotificationCenter.defaultCenter().post(notificationName, Maps.asMap("error", error));
                        }
                    }
                }, false);
            }
        });
        operation.start();
    }
}
