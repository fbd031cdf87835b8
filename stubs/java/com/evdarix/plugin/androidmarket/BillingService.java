/*
 * Stand-in for the billing service of Google's older Market billing sample, whose store can't be
 * had here. It answers unpaid: billing is supported, and every purchase request comes back to the
 * observer as cancelled by the user, with no purchase state or signed data made.
 */
package com.evdarix.plugin.androidmarket;

import android.content.Context;

import com.evdarix.api.billing.IPurchaseListener;

public class BillingService {

    /** The developer payload of the last purchase request. */
    public static String sLastPayload;

    private Context mContext;

    /** A purchase request sent to the store. */
    public class RequestPurchase {
        public final String mProductId;
        public final String mDeveloperPayload;

        public RequestPurchase(String productId, String developerPayload) {
            mProductId = productId;
            mDeveloperPayload = developerPayload;
        }

        public String getProductId() {
            return mProductId;
        }

        public String getDeveloperPayload() {
            return mDeveloperPayload;
        }
    }

    /** A request to restore the purchases made before; the stand-in sends none. */
    public class RestoreTransactions {
    }

    public void setContext(Context context) {
        mContext = context;
    }

    public boolean checkBillingSupported() {
        ResponseHandler.billingSupportedResponse(true);
        return true;
    }

    public boolean requestPurchase(String productId, String developerPayload, IPurchaseListener listener) {
        sLastPayload = developerPayload;
        ResponseHandler.requestPurchaseResponse(new RequestPurchase(productId, developerPayload), Billing.ResponseCode.RESULT_USER_CANCELED);
        return true;
    }

    public void unbind() {
        mContext = null;
    }
}
