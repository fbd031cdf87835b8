/*
 * Callback that receives the PurchaseResult produced for a purchase request.
 */
package com.evdarix.api.billing;

public interface IPurchaseListener {
	public void onPurchaseResult(BillingManager.PurchaseResult purchaseResult);
}
