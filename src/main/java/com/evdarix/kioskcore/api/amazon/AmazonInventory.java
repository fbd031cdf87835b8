/*
 * Process-wide store of Amazon purchases keyed by payload, persisted under "amazon-inapp" through
 * KioskCoreUtils. A lazily created singleton holds the map together with the pending payload and
 * product identifier, and those two are kept only in memory. setContext and then initialyse must
 * run before any map access, because itemsBuying stays null until loadProducts and every save uses
 * the context. Each mutating call writes the whole map back.
 */
package com.evdarix.kioskcore.api.amazon;

import android.content.Context;

import com.evdarix.kioskcore.utils.KioskCoreUtils;

import java.util.HashMap;
import java.util.Map;

public class AmazonInventory {

    private static AmazonInventory sDefaultInventory = null;

    private Map<String, Object> itemsBuying;
    private String mCurrentPayLoad;
    private String mCurrentProductIdentifier;
    private Context mContext;

    /**
     * Created on the first call and reused afterwards.
     */
    public static AmazonInventory defaultInventory() {
        if (sDefaultInventory == null) {
            sDefaultInventory = new AmazonInventory();
        }
        return sDefaultInventory;
    }

    public void setCurrentPayload(String payload) {
        mCurrentPayLoad = payload;
    }

    public String getCurrentPayload() {

        return mCurrentPayLoad;
    }

    public void setCurrentProductIdentifier(String productIdentifier) {
        mCurrentProductIdentifier = productIdentifier;
    }


    public String getCurrentProductIdentifier() {
        return mCurrentProductIdentifier;
    }


    public void addProductsForCurrentPayload(Map<String, Object> prodIds) {
        // Files the map under whatever payload purchase last set. With nothing pending, that key
        // is null or the empty string.
        addProductsToPayload(mCurrentPayLoad, prodIds);
    }


    /**
     * Returns null for a payload that has no stored entry.
     */
    public Map<String, Object> getProductsForPayload(String payload) {
        return (Map<String, Object>) itemsBuying.get(payload);
    }


    public void setContext(Context context) {
        mContext = context;
    }

    public void initialyse() {
        loadProducts();
    }

    public void addPayload(String payload) {
        // An empty-string placeholder until addProductsToPayload overwrites it with a product map.
        itemsBuying.put(payload, "");
        saveInventory();
    }

    public void addProductsToPayload(String payload, Map<String, Object> prodIds) {
        itemsBuying.put(payload, prodIds);
        saveInventory();
    }

    /**
     * Loads the stored purchases, or starts with an empty inventory when none are stored.
     */
    public void loadProducts() {
        Object map = KioskCoreUtils.load(mContext, "amazon-inapp");
        if (map != null) {
            // The stored object is cast unchecked to a map.
            itemsBuying = (Map<String, Object>) map;
        } else {
            itemsBuying = new HashMap<String, Object>();
        }
    }

    public Map<String, Object> retriveItems() {
        return itemsBuying;
    }

    /**
     * Removes the purchase stored for the payload and saves the inventory.
     *
     * @return true if a purchase was stored for the payload
     */
    public boolean removeBuying(String payload) {
        boolean retour = false;
        if (itemsBuying.containsKey(payload)) {
            itemsBuying.remove(payload);
            // The store is saved in both branches, so it is rewritten even when nothing was
            // removed.
            saveInventory();
            retour = true;
        } else {
            saveInventory();
        }
        return retour;
    }


    public void saveInventory() {
        KioskCoreUtils.save(mContext, "amazon-inapp", itemsBuying);
    }


}
