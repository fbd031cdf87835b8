/*
 * Buys a product through the shared KioskCoreContext, tagging the purchase with "term:" plus the
 * term MID. When billing succeeds it hands the receipt to a RegisterTermOperation. Only after that
 * registration succeeds does it confirm the purchase with the billing manager, and then it reports
 * the registration result as success. Billing and registration errors go to triggerError, while a
 * failed confirm is only logged. Anything thrown while the purchase is being started is reported
 * as an "unknown" error.
 */
package com.evdarix.kioskcore.operation.inapppurchase;

import android.content.Context;
import android.util.Log;

import com.evdarix.kioskcore.operation.DefaultOperation;
import com.evdarix.kioskcore.operation.KioskCoreContext;

import java.util.Map;

/**
 * Provides an operation to retrieve a purchase from the billing manager and register
 * it in a term.
 *
 */
public class TermPurchaseOperation extends PurchaseOperation {

    /**
     * Term identifier used in the purchase payload and copied into the registration operation; it
     * stays null unless setTermMID is called before start.
     */
    private String mTermMID;

    public TermPurchaseOperation(Context context) {
        // Delegates with a null callback, so results are only delivered if a callback is set
        // later.
        this(context, null);
    }

    public TermPurchaseOperation(Context context, OperationCallback callback) {
        super(context, callback);
    }

    public String getTermMID() {
        return mTermMID;
    }

    public void setTermMID(String mTermMID) {
        this.mTermMID = mTermMID;
    }

    @Override
    public void start() {

        getPointOfSale();
        final String productId = getProductIdentifier();

        Log.d("MLKioskCore"," ProductId ="+getProductIdentifier());
        Log.d("MLKioskCore","TermMID ="+mTermMID);

        try {
            // The payload string is built when the call is made, so a null term MID becomes the
            // text "term:null".
            KioskCoreContext.defaultContext().purchase("term:"+mTermMID, productId, new KioskCoreContext.PurchaseCallback() {

                @Override
                public void onSuccess(final String payload, final String sku, final Map<String, Object> transaction) {

                    Log.i("MLKC", "Billing done, perform register...");

                    // The receipt is read from the transaction map's "receipt" entry and cast to
                    // String, so any non-String value there throws ClassCastException inside this
                    // callback.
                    final String receipt = (String) transaction.get("receipt");
                    // These values are read again when billing finishes, so setters called after
                    // start but before this callback change what gets registered.
                    final String productId = getProductIdentifier();
                    final String termMID = getTermMID();

                    // register the purchase(s)

                    RegisterTermOperation op = new RegisterTermOperation(getContext());
                    op.setProductIdentifier(productId);
                    op.setReceipt(receipt);
                    op.setTermMid(termMID);
                    op.setPaymentServiceProvider(getPaymentServiceProvider());

                    // Registration has to finish before confirmation, so a purchase is only
                    // confirmed once the term holds it.
                    op.setCallback(new BaseOperationCallback() {
                        @Override
                        public void onOperationSuccess(DefaultOperation operation, final Map<String, Object> result) {

                            // consume purchase(s)

                            Log.e("MLKC", "Confirm purchase...");

                            KioskCoreContext.defaultContext().confirmPurchase(payload, sku, new KioskCoreContext.ConfirmPurchaseCallback() {
                                // Success reports the registration result, not the confirm
                                // details.
                                @Override
                                public void onSuccess(String payload, String sku, Map<String, Object> details) {
                                    // trigger success
                                    triggerSuccess(result);
                                }
                                @Override
                                public void onFailure(String payload, String sku, Map<String, Object> details) {
                                    Log.e("MLKC", "Failed to confirm purchase");
                                }
                            });

                        }

                        @Override
                        public void onOperationFailed(DefaultOperation operation, Map<String, Object> result) {
                            // trigger error
                            triggerError(result);
                        }
                    });

                    op.start();
                }

                @Override
                public void onFailure(String payload, String sku, Map<String, Object> details) {
                    // trigger error
                    triggerError(details);
                }
            });

        } catch (Throwable e) {
            // This catch only covers exceptions thrown while the purchase call is made; failures
            // inside the asynchronous callbacks are outside it.
            triggerError("unknown", "Purchase failed because of invalid billing manager");
        }

    }
}
