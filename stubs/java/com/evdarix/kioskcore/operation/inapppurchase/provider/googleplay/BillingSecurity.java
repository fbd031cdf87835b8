/*
 * Stand-in for the security helper of Google's older in-app billing sample (version 2): request
 * nonces and the purchase that the store reported. The stand-in makes no signed data.
 */
package com.evdarix.kioskcore.operation.inapppurchase.provider.googleplay;

import java.security.SecureRandom;

public class BillingSecurity {

    private static final SecureRandom sRandom = new SecureRandom();

    public static long generateNonce() {
        return sRandom.nextLong();
    }

    /** A purchase as the store reported it. */
    public static class VerifiedPurchase {
        public C.PurchaseState purchaseState;
        public String uniqueId;
        public BillingHelper.Managed managed;
        public String signedData;
        public String signature;

        public VerifiedPurchase(C.PurchaseState purchaseState, String uniqueId, BillingHelper.Managed managed) {
            this.purchaseState = purchaseState;
            this.uniqueId = uniqueId;
            this.managed = managed;
        }
    }
}
