/*
 * Runs in-app purchases one at a time over BillingService and reports each outcome to the caller's
 * IPurchaseListener. requestPurchase stores a PurchaseResult in mPurchaseResults and sends its
 * list index, with any caller payload, as the JSON developer payload. The inner observer's
 * callbacks decode that index to find and fill the same result, call its listener and clear
 * mBillingRunning. The constructor registers the observer with ResponseHandler and checks support,
 * onStart and onStop register and unregister it, and onDestroy unbinds the service.
 */
package com.evdarix.plugin.androidmarket;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import com.evdarix.api.billing.BillingManager;
import com.evdarix.api.billing.IPurchaseListener;
import com.evdarix.api.locale.__;
import com.evdarix.api.view.dialog.DialogUtil;
import net.arnx.jsonic.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class AndroidMarketBillingManager extends BillingManager {

	private static final String DB_INITIALIZED = "db_initialized";
	
	private Activity mActivity;
	private Handler mHandler=new Handler();
    private CatalogPurchaseObserver mCatalogPurchaseObserver;
	private BillingService mBillingService;
	/**
	 * Set by requestPurchase and cleared by the observer once a result reaches its listener; while
	 * set, isAvailable returns false and requestPurchase refuses new requests.
	 */
	private boolean mBillingRunning;
	/**
	 * Indexed by the "i" value of each request's developer payload; entries are only ever
	 * appended, so an index keeps pointing at the same result.
	 */
	private ArrayList<PurchaseResult> mPurchaseResults=new ArrayList<PurchaseResult>();

	/**
	 * Product ids that onPurchaseStateChange has seen in the PURCHASED state.
	 */
	private Set<String> mOwnedItems=new HashSet<String>();
	
	public AndroidMarketBillingManager(Activity activity) {
		
		this.mActivity = activity;
		mHandler = new Handler();

		mCatalogPurchaseObserver = new CatalogPurchaseObserver();
        mBillingService = new BillingService();
        mBillingService.setContext(mActivity);
        
        // We check that billing is supported on this platform
        ResponseHandler.register(mCatalogPurchaseObserver);
        // A false answer only shows an alert; the manager stays usable and requestPurchase does
        // not check support again.
        if (!mBillingService.checkBillingSupported()) {
        	DialogUtil.alert(mActivity, 
        			__.get("This app cannot connect to Market. Your version of Market may be out of date. You can continue to use this app but you won't be able to make purchases."));
        }

		
	}
	
	public boolean isSupported() {
		// Any Throwable from the service counts as unsupported, the same as a false answer.
		try {
			return mBillingService.checkBillingSupported();
		} catch (Throwable e) {
			return false;
		}
	}
	
	public boolean isAvailable() {
		return !this.mBillingRunning;
	}
	
	public boolean hasCustomBehavior() {
		return false;
	}
	
	/**
	 * Example: with two results already stored, this request gets index 2 and the JSON payload
	 * holds "i":2 plus "p" only when pDeveloperPayload is not null. The return value is whatever
	 * BillingService.requestPurchase reports.
	 */
	public synchronized boolean requestPurchase(String pProductId, String pDeveloperPayload,IPurchaseListener pPurchaseListener) {
		// Returns true if the purchase request was sent
		
		// If we are already running a billing action
		if (this.mBillingRunning) return false;
		this.mBillingRunning = true;

		// First we store the request
		PurchaseResult result=new PurchaseResult();
		result.listener=pPurchaseListener;
		// Taken before the add, so it is the position the new result will occupy.
		int index=this.mPurchaseResults.size();
		this.mPurchaseResults.add(result);

		HashMap<String,Object> jsonData=new HashMap<String,Object>();
		if (pDeveloperPayload!=null) {
			jsonData.put("p",pDeveloperPayload);
		}
		jsonData.put("i",index);
		
		return this.mBillingService.requestPurchase(pProductId,JSON.encode(jsonData),pPurchaseListener);
	}
	
	public void onStart() {
		// Registers again on every start, matching the unregister in onStop.
		ResponseHandler.register(this.mCatalogPurchaseObserver);
		initializeOwnedItems();
	}
	
	public void onStop() {
		ResponseHandler.unregister(this.mCatalogPurchaseObserver);
	}
	
	public void onDestroy() {
		this.mBillingService.unbind();
	}
	
	private String replaceLanguageAndRegion(String str) {
        // Substitute language and or region if present in string
        if (str.contains("%lang%") || str.contains("%region%")) {
                Locale locale = Locale.getDefault();
                str = str.replace("%lang%", locale.getLanguage().toLowerCase());
                str = str.replace("%region%", locale.getCountry().toLowerCase());
        }
        return str;
	}

	
	// Private

	private void initializeOwnedItems() {
		
		new Thread(new Runnable() {
			public void run() {
				doInitializeOwnedItems();
			}
		}).start();
	
	}
	
	private void doInitializeOwnedItems() {
		
	}
	

	//
	// The Observer.
	//
	private class CatalogPurchaseObserver extends PurchaseObserver {
		
		public CatalogPurchaseObserver() {
			super(mActivity, mHandler);
		}

		@Override
		public void onBillingSupported(boolean supported) {
			if (StandaloneApp.DEBUG) Log.i(StandaloneApp.TAG, "billing supported: " + supported);
			if (!supported) {
				DialogUtil.alert(mActivity, __.get("The Market billing service is not available at this time. You can continue to use this app but you won't be able to make purchases."));
			}
		}

		@Override
		public void onPurchaseStateChange(PurchaseState purchaseState,
				String itemId, int quantity, long purchaseTime,
				String developerPayload, String signedData, String signature) {
			if (StandaloneApp.DEBUG) Log.i(StandaloneApp.TAG, "onPurchaseStateChange() itemId: " + itemId + " " + purchaseState);
			
			// Product ids starting with "android.test." take their payload from
			// BillingService.sLastPayload instead of the developerPayload passed in.
			if (itemId.startsWith("android.test.")) developerPayload=BillingService.sLastPayload;
			
			// Any failure while decoding or looking up, such as a missing or non-numeric "i", is
			// only printed and the listener is not called.
			try {
				
				@SuppressWarnings("unchecked")
				Map<String,Object> devPayload=(Map<String,Object>)JSON.decode(developerPayload);
				// The decoded "i" may be any number type; turning it into text and back yields an
				// Integer list index.
				PurchaseResult result=mPurchaseResults.get(Integer.valueOf(""+devPayload.get("i")));
				result.state=purchaseState;
				result.developerPayload=(String)devPayload.get("p");
				result.signature=signature;
				result.signedData=signedData;
				result.productId=itemId;
				if (purchaseState==PurchaseState.PURCHASED) {
					mOwnedItems.add(itemId);
				}
				result.listener.onPurchaseResult(result);
				// Cleared after the listener returns, so a requestPurchase made from inside the
				// listener is still refused.
				mBillingRunning = false;
			
			} catch (Throwable e) {
				e.printStackTrace();
			}
			
		}

		@Override
		public void onRequestPurchaseResponse(BillingService.RequestPurchase request,
				Billing.ResponseCode responseCode) {
		
			Log.e(StandaloneApp.TAG, request.mProductId + ": " + responseCode);
			if (StandaloneApp.DEBUG) Log.d(StandaloneApp.TAG, request.mProductId + ": " + responseCode);
			if (responseCode == Billing.ResponseCode.RESULT_OK) {

				if (StandaloneApp.DEBUG) Log.i(StandaloneApp.TAG, "purchase was successfully sent to server");
				// For android.test.purchased the result is reported here as PURCHASED instead of
				// waiting for onPurchaseStateChange; the listener is then swapped for a no-op so a
				// later state change for the same index reports nothing more.
				if (request.getProductId().equals("android.test.purchased")) {
					@SuppressWarnings("unchecked")
					Map<String,Object> devPayload=(Map<String,Object>)JSON.decode(request.getDeveloperPayload());
					PurchaseResult result=mPurchaseResults.get(Integer.valueOf(""+devPayload.get("i")));
					result.state=PurchaseState.PURCHASED;
					result.productId=request.getProductId();
					result.developerPayload=(String)devPayload.get("p");
					result.listener.onPurchaseResult(result);
					mBillingRunning = false;
					result.listener=new IPurchaseListener() {public void onPurchaseResult(PurchaseResult result) {}};
				}
				else {
					// The purchase state, with its signed data and signature, is
					// delivered to the listener through onPurchaseStateChange()
					if (StandaloneApp.DEBUG) Log.i(StandaloneApp.TAG, "waiting for purchase state change");
				}

			}
			else if (responseCode == Billing.ResponseCode.RESULT_USER_CANCELED) {
				
				if (StandaloneApp.DEBUG) Log.i(StandaloneApp.TAG, "user canceled purchase");
				@SuppressWarnings("unchecked")
				Map<String,Object> devPayload=(Map<String,Object>)JSON.decode(request.getDeveloperPayload());
				PurchaseResult result=mPurchaseResults.get(Integer.valueOf(""+devPayload.get("i")));
				result.state=PurchaseState.CANCELED;
				result.productId=request.getProductId();
				result.developerPayload=(String)devPayload.get("p");
				result.listener.onPurchaseResult(result);
				mBillingRunning = false;
				
			}			
			else {
				
				if (StandaloneApp.DEBUG) Log.i(StandaloneApp.TAG, "purchase failed");
				@SuppressWarnings("unchecked")
				Map<String,Object> devPayload=(Map<String,Object>)JSON.decode(request.getDeveloperPayload());
				PurchaseResult result=mPurchaseResults.get(Integer.valueOf(""+devPayload.get("i")));
				result.state=PurchaseState.FAILED;
				result.productId=request.getProductId();
				result.developerPayload=(String)devPayload.get("p");
				result.listener.onPurchaseResult(result);
				mBillingRunning = false;
				
			}
			
		}

		@Override
		public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
				Billing.ResponseCode responseCode) {

			if (responseCode == Billing.ResponseCode.RESULT_OK) {
				if (StandaloneApp.DEBUG) {
					Log.d(StandaloneApp.TAG, "completed RestoreTransactions request");
				}
				// Mark the database as initialized in the shared preferences.
				SharedPreferences prefs = mActivity.getPreferences(Context.MODE_PRIVATE);
				SharedPreferences.Editor edit = prefs.edit();
				edit.putBoolean(DB_INITIALIZED, true);
				// commit writes synchronously on the calling thread and returns whether the write
				// succeeded.
				edit.commit();
			} 
			else {
				if (StandaloneApp.DEBUG) {
					Log.d(StandaloneApp.TAG, "RestoreTransactions error: " + responseCode);
				}
			}

			
		}
		
	}
	
}
