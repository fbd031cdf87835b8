/*
 * Callback pair for Amazon purchase responses: one for results, one for errors.
 */
package com.evdarix.kioskcore.operation.inapppurchase.provider.amazon;

import com.amazon.inapp.purchasing.PurchaseResponse;

public interface APurchaseListener {

    public void onPurchaseResult(PurchaseResponse response);

    public void onPurchaseError(PurchaseResponse response);

}
