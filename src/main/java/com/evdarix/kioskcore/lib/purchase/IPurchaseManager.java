/*
 * Defines a purchase service where callers set an Activity and a listener, then request prices,
 * purchases, confirmations or restores. Every method returns void, so outcomes come back only
 * through the listener.
 */
package com.evdarix.kioskcore.lib.purchase;

import android.app.Activity;

import java.util.Collection;

public interface IPurchaseManager {
	
	/**
	 * Unset fields default to null strings, a zero value and valid false.
	 */
	public class PriceInfo {
		public String priceString  = null;
		public float priceValue    = 0.0f;
		public String priceCurrency= null;
		public boolean valid       = false;
	}
	
	public void destroy();
	
	public Activity getActivity();
	public void setActivity(Activity anActivity);
	
	public void initialize();
	
	public void retrievePrices(Collection<String> productIdentifiers);
	public void purchase(String offerMID, String productMID);
	public void confirmPurchase(String offerMID, String productMID);
	public void restoreTransactions();
	
	public void setListener(IPurchaseManagerListener aListener);
	
}
