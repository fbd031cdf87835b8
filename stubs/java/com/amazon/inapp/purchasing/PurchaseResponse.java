/*
 * Stand-in for the Amazon in-app purchasing SDK's PurchaseResponse: the answer to
 * PurchasingManager.initiatePurchaseRequest. The purchasing stand-in answers FAILED, with no
 * receipt and no user.
 */
package com.amazon.inapp.purchasing;

public class PurchaseResponse {

    public enum PurchaseRequestStatus {
        SUCCESSFUL, FAILED, INVALID_SKU
    }

    private final String mRequestId;
    private final PurchaseRequestStatus mStatus;

    PurchaseResponse(String requestId, PurchaseRequestStatus status) {
        mRequestId = requestId;
        mStatus = status;
    }

    public String getRequestId() {
        return mRequestId;
    }

    public PurchaseRequestStatus getPurchaseRequestStatus() {
        return mStatus;
    }

    public Receipt getReceipt() {
        return null;
    }

    public String getUserId() {
        return null;
    }
}
