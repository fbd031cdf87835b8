/*
 * Keeps a process-wide, thread-safe table of product prices keyed by product identifier. Each
 * entry is a map with a "status" string and, for valid prices, a "price" string. Callers fill it
 * through setPriceInfoForProductIdentifier and read the status back as a PriceStatus enum,
 * converting between the enum and the stored strings.
 */
package com.evdarix.kioskcore.operation.inapppurchase;

import com.evdarix.kioskcore.lib.purchase.IPurchaseManager;
import com.evdarix.kioskcore.utils.Maps;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Store the current price for the products.
 * Singleton
 * 
 */
public class ProductPrice {
	
	private final static ProductPrice sInstance = new ProductPrice();
	
    public static ProductPrice getInstance() {
        return sInstance;
    }
    
	public enum PriceStatus {
		Valid(1),
		Invalid(2),
		Progress(3),
		None(4);
		
		
		private int code;
		
		private PriceStatus(int c) {
	        code = c;
	    }
		
		public int getCode() {
	       return code;
	    }
	}
	
	private Map<String, Map<String, Object>> mProducts;
	
	private ProductPrice() {
		mProducts = new ConcurrentHashMap<String, Map<String, Object>>();
	}
	
	/**
	 * Any unrecognised or null string maps to None.
	 */
	public PriceStatus getStatusForString(String status) {
		return ("invalid".equals(status)  ? PriceStatus.Invalid :
			   ("valid".equals(status)    ? PriceStatus.Valid   :
			   ("progress".equals(status) ? PriceStatus.Progress: PriceStatus.None)));
	}
	
	public String getStringForStatus(PriceStatus status) {
		return (status == PriceStatus.Invalid  ? "invalid"  :
			   (status == PriceStatus.Valid    ? "valid"    :
			   (status == PriceStatus.Progress ? "progress" : "none")));
	}
	
	/**
	 * Products with no entry or no status read as None. The identifier must not be null, because
	 * the backing ConcurrentHashMap rejects null keys.
	 */
	public PriceStatus getStatusForProductIdentifier(String productIdentifier) {
		Map<String, Object> product = mProducts.get(productIdentifier);
		if (product != null && product.get("status") != null) {
			return getStatusForString((String) product.get("status"));
		}
		
		return PriceStatus.None;
	}
	
	public Map<String, Object> getProductForProductIdentifier(String productIdentifier) {
		return mProducts.get(productIdentifier);
	}
	
	/**
	 * Each call replaces the whole entry, so an invalid result drops any earlier price.
	 */
	public void setPriceInfoForProductIdentifier(String productIdentifier, IPurchaseManager.PriceInfo priceInfo) {
		if (priceInfo.valid) {
			mProducts.put(productIdentifier, Maps.asMap(new Object[] {"price", priceInfo.priceString, "status", getStringForStatus(PriceStatus.Valid)}));
			
		} else {
			mProducts.put(productIdentifier, Maps.asMap(new Object[] {"status", getStringForStatus(PriceStatus.Invalid)}));
		}
	}
}
