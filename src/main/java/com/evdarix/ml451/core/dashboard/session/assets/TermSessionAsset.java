/*
 * Fetches term records with a TermRetrieveOperation and copies each product's status and price
 * from the ProductPrice cache onto its term. It then writes three views of the terms into the
 * session under keys prefixed with the asset target. interact starts the first fetch and
 * subscribes to "RefreshTermAsset" only while no bridge is set yet. Refresh requests that arrive
 * while a fetch is running are merged into one follow-up fetch through two flags. Result handling
 * runs on the adapter task manager, posts "EndActivity" to match the "BeginActivity" sent at fetch
 * start, and signals the widget with "load" or "error".
 */
package com.evdarix.ml451.core.dashboard.session.assets;

import com.evdarix.kioskcore.operation.DefaultOperation;
import com.evdarix.kioskcore.operation.KioskCoreContext;
import com.evdarix.kioskcore.operation.inapppurchase.ProductPrice;
import com.evdarix.kioskcore.operation.inapppurchase.ProductPriceRetrieveOperation;
import com.evdarix.kioskcore.operation.term.TermRetrieveOperation;
import com.evdarix.kioskcore.utils.Maps;
import com.evdarix.ml451.core.additions.DeepCopy;
import com.evdarix.ml451.core.additions.NotificationCenter;
import com.evdarix.ml451.core.session.SessionAsset;
import com.evdarix.ml451.core.session.SessionBridge;
import com.evdarix.ml451.core.widget.base.WidgetView;
import com.evdarix.ml451.v2.core.debug.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * TermSessionAsset.java
 * Retrieves terms (optionally for params product_id) and stores them in the session
 * under <target>.all, <target>.by_mid and <target>.by_kind.
 */
public class TermSessionAsset extends SessionAsset {


    /**
     * Set when a fetch starts and cleared only at the end of the success, invalid-result or
     * failure runnable; while it is true, fetchTerms only records that another fetch is wanted.
     */
    private boolean mIsRefreshingTerms = false;
    /**
     * Any number of refreshes during one fetch leave just this flag set, so they produce exactly
     * one extra fetch, started after the current result has been handled.
     */
    private boolean mShouldRefreshTermsAgain = false;
    /**
     * Starts true so the first successful load requests prices. After that it is set only when a
     * product has valid status but no price string, and it is cleared once a price retrieval has
     * been started.
     */
    private boolean mShouldPriceRetrieved = true;


    @Override
    public void interact(SessionBridge bridge, Map<String, Object> params, WidgetView widget, String channel) {
        // Setup runs once per instance: later interact calls from the bridge keep the original
        // params, widget key and channel, and start no fetch.
        if (getBridge() == null) {
            super.interact(bridge, params, widget, channel);

            // Must follow super.interact, because fetchTerms reads mParams and the session-key
            // prefix comes from params.target.
            fetchTerms();

            observeNotification("RefreshTermAsset", new NotificationCenter.NotificationObserver(this) {
                @Override
                public void run(Object obj) {
                    fetchTerms();
                }
            });
        }
    }


    private void fetchTerms() {
        if (mIsRefreshingTerms) {
            mShouldRefreshTermsAgain = true;
            return;
        }
        mIsRefreshingTerms = true;
        // Exactly one "EndActivity" follows, posted from whichever runnable (success or failure)
        // handles the outcome.
        NotificationCenter.defaultCenter().post("BeginActivity");
        TermRetrieveOperation termRetrieveOperation = new TermRetrieveOperation(getActivity());
        termRetrieveOperation.setPaymentServiceProvider(KioskCoreContext.defaultContext().getPaymentServiceProvider());
        // Without product_id the operation runs with no product filter set.
        if (mParams.get("product_id") != null)
            termRetrieveOperation.setProductIdentifier((String)mParams.get("product_id"));
        termRetrieveOperation.setCallback(new DefaultOperation.BaseOperationCallback() {

            @Override
            public void onOperationSuccess(DefaultOperation operation, final Map<String, Object> result) {
                // The success and failure paths both queue their work on the task manager from
                // getTaskManager, so flag resets and session writes happen inside those queued
                // runnables.
                getTaskManager().add(new Runnable() {
                    @Override
                    public void run() {
                        NotificationCenter.defaultCenter().post("EndActivity");

                        String statusValid = ProductPrice.getInstance().getStringForStatus(ProductPrice.PriceStatus.Valid);

                        if (result.get("value") instanceof List) {

                            List<Map<String, Object>> terms = (List<Map<String, Object>>) result.get("value");
                            Set<String> productIdentifiers = new HashSet<String>();
                            Map<String, Map<String, Object>> byMID = new HashMap<String, Map<String, Object>>();
                            Map<String, List<Map<String, Object>>> byKind = new HashMap<String, List<Map<String, Object>>>();

                            // Terms are deep-copied, so adding "status" and "price" changes only
                            // the copies; the all list, by_mid and by_kind all refer to these same
                            // copied maps.
                            List<Map<String, Object>> terms1 = (List<Map<String, Object>>) DeepCopy.of(terms);
                            for (Map<String, Object> term : terms1) {

                                // Only the first product id counts: for product_ids ["a","b"],
                                // only "a" is looked up and collected for price retrieval.
                                if (term.get("product_ids") instanceof List && ((List<String>) term.get("product_ids")).size() > 0) {

                                    String productIdentifier = (String) ((List) term.get("product_ids")).get(0);
                                    if (productIdentifier != null && productIdentifier.length() > 0) {

                                        Map<String, Object> product = ProductPrice.getInstance().getProductForProductIdentifier(productIdentifier);
                                        // A product with a null or empty status leaves the term
                                        // without status or price, but its id is still collected
                                        // below.
                                        if (product != null && product.get("status") != null && ((String) product.get("status")).length() > 0) {

                                            term.put("status", product.get("status"));

                                            if (statusValid.equals(product.get("status"))) {
                                                if (product.get("price") != null && ((String) product.get("price")).length() > 0) {
                                                    term.put("price", product.get("price"));
                                                } else {
                                                    mShouldPriceRetrieved = true;
                                                }
                                            }
                                        }
                                        productIdentifiers.add(productIdentifier);
                                    }
                                }
                                // Terms without a String kind are grouped under "none". For
                                // example, kinds "sub", "sub" and missing give by_kind
                                // {sub:[t1,t2], none:[t3]}.
                                String kind = "none";
                                if (term.get("kind") instanceof String)
                                    kind = (String)term.get("kind");
                                if (!byKind.containsKey(kind))
                                    byKind.put(kind, new ArrayList<Map<String, Object>>());
                                byKind.get(kind).add(term);
                                // When two terms share a mid, the later one replaces the earlier
                                // in by_mid.
                                byMID.put((String)term.get("mid"), term);
                                Log.d("ML451", "term =" + term);
                            }
                            // All three keys, such as "<target>.all", are written in one putAll,
                            // so the session stores them in one queued task and marks them changed
                            // together.
                            getSession().putAll(Maps.asMap(new Object[]{getPrefixedKey("all"), terms1, getPrefixedKey("by_mid"), byMID, getPrefixedKey("by_kind"), byKind}));

                            if (mShouldPriceRetrieved) {
                                // Prices are requested for every collected id, not only for the
                                // ones that are missing a price.
                                retrieveTermPricesForProductIdentifiers(productIdentifiers);
                                mShouldPriceRetrieved = false;
                            }
                            triggerWidgetEvent("load", null);

                        } else {
                            // A non-list value is reported to the widget. The flags are then
                            // handled the same way as at the end of the success path before
                            // returning.
                            triggerWidgetEvent("error", Maps.asMap(new Object[]{"error", "Invalid term result."}));
                            mIsRefreshingTerms = false;
                            if (mShouldRefreshTermsAgain) {
                                mShouldRefreshTermsAgain = false;
                                fetchTerms();
                            }
                            return;
                        }
                        // Reset only after the session write and the "load" event, so a refresh
                        // that was asked for meanwhile starts after this result is stored.
                        mIsRefreshingTerms = false;
                        if(mShouldRefreshTermsAgain) {
                            mShouldRefreshTermsAgain = false;
                            fetchTerms();
                        }
                    }
                }, false);
            }



            @Override
            public void onOperationFailed(DefaultOperation operation, final Map<String, Object> error) {

                getTaskManager().add(new Runnable() {
                    @Override
                    public void run() {
                    NotificationCenter.defaultCenter().post("EndActivity");

                    // The raw error map travels under "error"; triggerWidgetEvent adds the "asset"
                    // params and the "channel".
                    triggerWidgetEvent("error", Maps.asMap(new Object[]{"error", error}));
                        mIsRefreshingTerms = false;
                        if (mShouldRefreshTermsAgain) {
                            mShouldRefreshTermsAgain = false;
                            fetchTerms();
                        }
                    }
                }, false);
            }

        });
        termRetrieveOperation.start();
    }

    /**
     * No callback is set, so nothing here uses the result. Terms only get prices copied onto them
     * by a later fetch that finds the prices in ProductPrice.
     */
    private void retrieveTermPricesForProductIdentifiers(Collection<String> productIdentifiers) {
        Log.i("451", "RETRIEVE PRICES FOR " + productIdentifiers);
        ProductPriceRetrieveOperation productPriceRetrieveOperation = new ProductPriceRetrieveOperation(getActivity());
        productPriceRetrieveOperation.setProductIdentifiers(productIdentifiers);
        productPriceRetrieveOperation.start();
    }
}
