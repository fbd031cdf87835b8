/*
 * Stand-in for the Amazon in-app purchasing SDK's PurchaseUpdatesResponse: the answer to
 * PurchasingManager.initiatePurchaseUpdatesRequest, with the receipts of earlier purchases.
 */
package com.amazon.inapp.purchasing;

import java.util.Set;

/**
 * Unlike the Amazon SDK's response, this stub carries no user ID, revoked SKUs, offset or
 * more-results flag.
 */
public class PurchaseUpdatesResponse {

    public enum PurchaseUpdatesRequestStatus {
        SUCCESSFUL, FAILED
    }

    private final String mRequestId;
    private final PurchaseUpdatesRequestStatus mStatus;
    private final Set<Receipt> mReceipts;

    PurchaseUpdatesResponse(String requestId, PurchaseUpdatesRequestStatus status, Set<Receipt> receipts) {
        mRequestId = requestId;
        mStatus = status;
        mReceipts = receipts;
    }

    public String getRequestId() {
        return mRequestId;
    }

    public PurchaseUpdatesRequestStatus getPurchaseUpdatesRequestStatus() {
        return mStatus;
    }

    public Set<Receipt> getReceipts() {
        return mReceipts;
    }

    @Override
    public String toString() {
        return "PurchaseUpdatesResponse(" + mRequestId + ", " + mStatus + ")";
    }
}
