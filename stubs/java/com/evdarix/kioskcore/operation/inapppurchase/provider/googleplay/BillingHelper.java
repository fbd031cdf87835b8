/*
 * Stand-in for the helper of Google's older in-app billing sample (version 2), whose store can't
 * be had here. It answers unpaid: billing is supported, restoring finds nothing owned, and every
 * purchase request comes back to the handler cancelled, with no signed data made.
 */
package com.evdarix.kioskcore.operation.inapppurchase.provider.googleplay;

import android.content.Context;
import android.os.Handler;

public class BillingHelper {

    /** The kind of product bought. */
    public enum Managed {
        UNMANAGED, BUNDLE, SUBSCRIPTION
    }

    private static Handler sHandler;

    public static void setHandler(Handler handler) {
        sHandler = handler;
    }

    public static boolean isBillingSupported() {
        return true;
    }

    public static void restoreTransactionInformation(long nonce) {
        // Nothing is owned, so no purchase is restored.
    }

    public static void requestPurchase(Context context, String itemId, String uniqueId, Managed managed) {
        if (sHandler != null) {
            BillingSecurity.VerifiedPurchase purchase = new BillingSecurity.VerifiedPurchase(C.PurchaseState.CANCELED, uniqueId, managed);
            sHandler.obtainMessage(0, purchase).sendToTarget();
        }
    }

    public static void stopService() {
        // No store service is bound.
    }
}
