/*
 * Stand-in for the Amazon in-app purchasing SDK's ItemDataResponse: the answer to
 * PurchasingManager.initiateItemDataRequest, with the items found and the SKUs unavailable.
 */
package com.amazon.inapp.purchasing;

import java.util.Map;
import java.util.Set;

public class ItemDataResponse {

    public enum ItemDataRequestStatus {
        SUCCESSFUL, SUCCESSFUL_WITH_UNAVAILABLE_SKUS, FAILED
    }

    private final String mRequestId;
    private final ItemDataRequestStatus mStatus;
    private final Set<String> mUnavailableSkus;
    private final Map<String, Item> mItemData;

    ItemDataResponse(String requestId, ItemDataRequestStatus status, Set<String> unavailableSkus, Map<String, Item> itemData) {
        mRequestId = requestId;
        mStatus = status;
        mUnavailableSkus = unavailableSkus;
        mItemData = itemData;
    }

    public String getRequestId() {
        return mRequestId;
    }

    public ItemDataRequestStatus getItemDataRequestStatus() {
        return mStatus;
    }

    public Set<String> getUnavailableSkus() {
        return mUnavailableSkus;
    }

    public Map<String, Item> getItemData() {
        return mItemData;
    }
}
