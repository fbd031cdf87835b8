/*
 * Adapts Amazon in-app purchasing to IPurchaseManager. initialize registers an observer built with
 * the current listener, loads the persisted AmazonInventory singleton and replays each stored
 * purchase to the listener. Purchases run through one pending payload kept in the inventory:
 * purchase either replays it or records the user id and product and starts an Amazon request, and
 * confirmPurchase clears it. setListener must come before initialize, because the observer is
 * built with the listener and the replay calls it directly.
 */
package com.evdarix.kioskcore.api.amazon;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.evdarix.kioskcore.lib.purchase.IPurchaseManager;
import com.evdarix.kioskcore.lib.purchase.IPurchaseManagerListener;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class AmazonInAppManager implements IPurchaseManager {

    Context mContext;

    AmazonPurchaseManager mPurchaser;
    IPurchaseManagerListener mListener;

    public AmazonInAppManager(Context context) {

        super();
        mContext = context;
    }

    @Override
    public void initialize() {

        // The observer is given the listener set so far; a later setListener only replaces this
        // class's field.
        mPurchaser = new AmazonPurchaseManager(mContext, mListener);
        PurchasingManager.registerObserver(mPurchaser);

        // The context has to be set before initialyse, because loading reads storage through it.
        AmazonInventory.defaultInventory().setContext(mContext);
        AmazonInventory.defaultInventory().initialyse();

        retrieveStoredItems();
    }

    public void retrieveStoredItems() {
        // Null only if the inventory was never loaded.
        if (AmazonInventory.defaultInventory().retriveItems() != null) {
            Set<String> keys = AmazonInventory.defaultInventory().retriveItems().keySet();
            for (String k : keys) {
                Map<String, Object> item = AmazonInventory.defaultInventory().getProductsForPayload(k);
                // The payload key goes in as the first argument, matching purchase, which stores
                // the user id as the payload. Each stored map needs a productId entry.
                mListener.onPurchaseSuccess(k, item.get("productId").toString(), item);
            }
        }
    }

    @Override
    public void destroy() {
        mPurchaser = null;
    }

    @Override
    public void setListener(IPurchaseManagerListener listener) {
        mListener = listener;
    }

    @Override
    public void purchase(String userId, String productIdentifier) {

        // A non-empty pending payload means an earlier purchase was never confirmed. That purchase
        // is reported again with its stored product and items, and the newly requested product is
        // ignored.
        String payload = AmazonInventory.defaultInventory().getCurrentPayload();
        if (payload != null && !payload.equals("")) {
            Log.d("MLKioskCore", "Error Servor");

            mListener.onPurchaseSuccess(userId, AmazonInventory.defaultInventory().getCurrentProductIdentifier(), AmazonInventory.defaultInventory().getProductsForPayload(payload));

        } else {
            Log.d("MLKioskCore", "Purchase Product =" + productIdentifier);
            // The user id becomes the pending payload, so items added for the current payload are
            // filed under it.
            AmazonInventory.defaultInventory().setCurrentPayload(userId);
            AmazonInventory.defaultInventory().setCurrentProductIdentifier(productIdentifier);

            PurchasingManager.initiatePurchaseRequest(productIdentifier);
        }
    }

    @Override
    public void confirmPurchase(String payload, String productIdentifier) {
        // Without a listener nothing is cleared, so the pending payload stays and the next
        // purchase replays it.
        if (mListener != null) {
            AmazonInventory.defaultInventory().removeBuying(payload);
            // An empty string, not null, marks that no purchase is pending; purchase checks for
            // both.
            AmazonInventory.defaultInventory().setCurrentPayload("");

            mListener.onPurchaseConfirmSuccess(payload, productIdentifier, null);
        }

    }

    @Override
    public void retrievePrices(Collection<String> productIdentifiers) {

        Log.d("MLKioskCore", "setProducts =" + productIdentifiers.toArray());
        // An empty collection sends no request.
        if (!productIdentifiers.isEmpty()) {
            for (String productId : productIdentifiers) {
                Log.d("MLKioskCore", "productId =" + productId);
            }

            // Copying into a set drops duplicate identifiers before the request.
            Set<String> products = new HashSet<String>(productIdentifiers);

            PurchasingManager.initiateItemDataRequest(products);
        }
    }

    @Override
    public void restoreTransactions() {
        // Offset.BEGINNING asks for the purchase updates from the start.
        PurchasingManager.initiatePurchaseUpdatesRequest(Offset.BEGINNING);

    }

    @Override
    public void setActivity(Activity activity) {
        mContext = activity;
    }

    @Override
    public Activity getActivity() {
        // Valid only when mContext holds an Activity, either from setActivity or from an Activity
        // passed to the constructor; otherwise the cast throws ClassCastException.
        return (Activity) mContext;
    }
}
