/*
 * Receives the outcomes of purchase manager operations, with a success and a failure callback for
 * initialization, purchase and confirmation, and single callbacks for retrieved prices and
 * finished restores. Purchase and confirmation callbacks carry the offer and product MIDs so
 * results can be matched to requests.
 */
package com.evdarix.kioskcore.lib.purchase;

import java.util.Map;

public interface IPurchaseManagerListener {

	public void onInitializeSuccess(Map<String, Object> output);
	public void onInitializefailure(Map<String, Object> output);
		
	public void onPricesRetrieved(Map<String, IPurchaseManager.PriceInfo> aPriceMap);
	
	public void onPurchaseSuccess(String offerMID, String productMID, Map<String, Object> output);
	public void onPurchaseFailure(String offerMID, String productMID, Map<String, Object> output);

	public void onPurchaseConfirmSuccess(String offerMID, String productMID, Map<String, Object> output);
	public void onPurchaseConfirmFailure(String offerMID, String productMID, Map<String, Object> output);
	
	public void onRestoreTransactionsFinish(int aNumber, Map<String, Object> output);
	
}
