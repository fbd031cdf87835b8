/*
 * Stand-in for the response handler of Google's older Market billing sample: it holds the
 * registered observer and runs the billing answers on its handler.
 */
package com.evdarix.plugin.androidmarket;

public class ResponseHandler {

    private static PurchaseObserver sPurchaseObserver;

    public static synchronized void register(PurchaseObserver observer) {
        sPurchaseObserver = observer;
    }

    /**
     * Clears the registered observer only when it is the one passed in, unlike Google's sample,
     * whose unregister clears it whatever observer is given.
     */
    public static synchronized void unregister(PurchaseObserver observer) {
        if (sPurchaseObserver == observer) {
            sPurchaseObserver = null;
        }
    }

    static synchronized void billingSupportedResponse(final boolean supported) {
        final PurchaseObserver observer = sPurchaseObserver;
        if (observer != null) {
            observer.mCallbackHandler.post(new Runnable() {
                public void run() {
                    observer.onBillingSupported(supported);
                }
            });
        }
    }

    static synchronized void requestPurchaseResponse(final BillingService.RequestPurchase request, final Billing.ResponseCode responseCode) {
        final PurchaseObserver observer = sPurchaseObserver;
        if (observer != null) {
            observer.mCallbackHandler.post(new Runnable() {
                public void run() {
                    observer.onRequestPurchaseResponse(request, responseCode);
                }
            });
        }
    }
}
