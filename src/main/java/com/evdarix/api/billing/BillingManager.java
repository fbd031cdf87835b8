package com.evdarix.api.billing;

/**
 * The abstract class designed to manage the billing
 */
public abstract class BillingManager {

    /**
     * <code>onStart</code> hook called when the billing system should start
     * its work. Does nothing by default.
     */
    public void onStart() { }

    /**
     * <code>onStop</code> hook called when the billing system should stop
     * its work. Does nothing by default.
     */
    public void onStop() { }

    /**
     * <code>onDestroy</code> hook called when the billing system is destroyed. Does nothing by default.
     */
    public void onDestroy() { }

    /**
     * Tells whether this billing system supports purchases.
     * @return false by default
     */
    public boolean isSupported() { return false; }

    /**
     * When a billing system is supported it can still be unavailable in certain environment or regions
     * @return true by default
     */
    public boolean isAvailable() { return true; }
    
    /**
     * Let the possibility to override the behaviour when the back button is pressed
     * @return true if the back press was handled, false by default
     */
    public boolean onBackPressed() {
    	return false;
    }
    
    /**
     * Tells whether this billing system uses a custom behavior.
     * @return false by default
     */
    public boolean hasCustomBehavior() {
    	return false;
    }
    
    /**
     * <code>requestPurchase</code> method designed to perform a purchase for
     * a digital product, without developer payload.
     * @param productId the product identifier
     * @param delegate the listener notified of the purchase result
     * @return true if the operation was successfully initiated, false otherwise
     */
    public final boolean requestPurchase(String productId, IPurchaseListener delegate) {
    	// Passes a null payload to the abstract overload. This overload is final, so subclasses
    	// implement only the three-argument form.
    	return requestPurchase(productId, null, delegate);
    }
    
    /**
     * <code>requestPurchase</code> method designed to perform a purchase for
     * a digital product.
     * @param productId the product identifier
     * @param developerPayload the developer payload, may be null
     * @param delegate the listener notified of the purchase result
     * @return true if the operation was successfully initiated, false otherwise
     */
    public abstract boolean requestPurchase(final String productId, final String developerPayload, IPurchaseListener delegate);
    
    /**
     * Mutable holder passed to IPurchaseListener.onPurchaseResult. Every field starts null and any
     * may still be null when delivered, so readers must check each one.
     */
    public static class PurchaseResult {
    	public IPurchaseListener listener = null;
    	public String signedData = null;
    	public String signature = null;
    	public String productId = null;
    	public String developerPayload = null;
    	public PurchaseState state = null;
    	
    	@Override
    	public String toString() {
    		// One field per line with state first. Null fields print as "null".
    		return "state: " + state + "\n" + "signedData: " + signedData + "\nsignature: " + signature + "\nproductId: " + productId + "\ndeveloperPayload: " + developerPayload;
    	}
    }
    
    /**
     * valueOf(int) maps by ordinal, so inserting or reordering constants changes which state a
     * stored integer decodes to.
     */
    public enum PurchaseState {
        PURCHASED,
        REGISTERED,
        CANCELED,
        REFUNDED,
        DELEGATED,
        FAILED;
        
		/** Returns the state at the given ordinal, or CANCELED when out of range. */
		public static PurchaseState valueOf(int value) {
			PurchaseState[] values = values();
			// valueOf(0) is PURCHASED and valueOf(5) is FAILED. Any value outside that range, such
			// as -1 or 6, yields CANCELED.
			return value >= 0 && value < values.length ? values[value] : CANCELED;
		}
    }
}
