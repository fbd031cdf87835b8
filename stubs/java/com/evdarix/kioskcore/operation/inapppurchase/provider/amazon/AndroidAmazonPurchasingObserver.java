/*
 * Stand-in for the observer of Amazon's purchasing sample that AmazonPurchaseOperation registers:
 * it hands each purchase response to the listener, as a result when successful and as an error
 * otherwise.
 */
package com.evdarix.kioskcore.operation.inapppurchase.provider.amazon;

import android.content.Context;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.PurchaseResponse;

public class AndroidAmazonPurchasingObserver extends BasePurchasingObserver {

    private APurchaseListener mListener;

    public AndroidAmazonPurchasingObserver(Context context) {
        super(context);
    }

    public void setListener(APurchaseListener listener) {
        mListener = listener;
    }

    @Override
    public void onPurchaseResponse(PurchaseResponse response) {
        if (mListener == null) {
            return;
        }
        if (response.getPurchaseRequestStatus() == PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL) {
            mListener.onPurchaseResult(response);
        } else {
            mListener.onPurchaseError(response);
        }
    }
}
