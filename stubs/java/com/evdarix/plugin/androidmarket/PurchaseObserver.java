/*
 * Stand-in for the purchase observer of Google's older Market billing sample: the callbacks that
 * ResponseHandler runs on the observer's handler.
 */
package com.evdarix.plugin.androidmarket;

import android.app.Activity;
import android.os.Handler;

import com.evdarix.api.billing.BillingManager.PurchaseState;

public abstract class PurchaseObserver {

    /** Named apart from the subclasses' own fields, which their constructors hand in. */
    final Handler mCallbackHandler;

    public PurchaseObserver(Activity activity, Handler handler) {
        mCallbackHandler = handler;
    }

    public abstract void onBillingSupported(boolean supported);

    public abstract void onPurchaseStateChange(PurchaseState purchaseState, String itemId, int quantity, long purchaseTime,
            String developerPayload, String signedData, String signature);

    public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request, Billing.ResponseCode responseCode);

    public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, Billing.ResponseCode responseCode);
}
