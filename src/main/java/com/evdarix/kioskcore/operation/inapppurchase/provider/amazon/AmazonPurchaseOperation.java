/*
 * Singleton around Amazon's PurchasingManager that tracks purchase requests by their request id.
 * The purchase methods start a request and may record the product kind and MID in the "InApp"
 * preferences; issue purchases also store the encoded issue in "Issues". startService registers an
 * observer and replays stored entries through restoreUnmanagedIssues. doOperationWithPurchase
 * looks up a response's stored info and, for a successful purchase, registers the receipt through
 * a term or issue registration operation. Its shared callback adds a newly bought issue to the
 * library and removes the stored entries.
 */
package com.evdarix.kioskcore.operation.inapppurchase.provider.amazon;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import net.arnx.jsonic.JSON;
import com.evdarix.kioskcore.library.Library;
import com.evdarix.kioskcore.library.LibraryIssue;
import com.evdarix.kioskcore.operation.DefaultOperation;
import com.evdarix.kioskcore.operation.KioskCoreContext;
import com.evdarix.kioskcore.operation.inapppurchase.RegisterIssueOperation;
import com.evdarix.kioskcore.operation.inapppurchase.RegisterTermOperation;
import com.evdarix.kioskcore.operation.inapppurchase.provider.googleplay.BillingHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * Starts Amazon in-app purchases and registers the completed ones as terms or issues.
 */
public class AmazonPurchaseOperation {

	/**
	 * Taken from the default kiosk context at construction; while it is null, startService does
	 * nothing.
	 */
	public Context mContext;
	private AndroidAmazonPurchasingObserver mPurchaser;
	public APurchaseListener mTransactionHandler;
	/**
	 * Preferences file holding, per request id, JSON with the managed kind and MID.
	 */
	public static final String PREFS_NAME = "InApp";
	/**
	 * Preferences file holding, per request id, the JSON-encoded LibraryIssue being bought.
	 */
	public static final String PREFS_ISSUES = "Issues";

	private static AmazonPurchaseOperation sInstance = null;

	/**
	 * Creates the shared instance lazily; synchronized so concurrent first calls get the same
	 * object.
	 */
	public static synchronized AmazonPurchaseOperation getInstance() {
		if(sInstance == null) {
			sInstance = new AmazonPurchaseOperation();
		}
		return sInstance;
	}

	public AmazonPurchaseOperation () {

		if(this.mContext == null) {
			this.mContext = KioskCoreContext.defaultContext().getContext();
		}

	}

	public void startService () {

		if (this.mContext != null) {
			mTransactionHandler = new APurchaseListener() {

				@Override
				public void onPurchaseResult(PurchaseResponse response) {

				}

				@Override
				public void onPurchaseError(PurchaseResponse response) {

				}
			};

			// Create a purchaser that reports to the transaction handler
			mPurchaser = new AndroidAmazonPurchasingObserver(this.mContext);
			// The listener is attached before the observer is registered, so the first store
			// notification already has somewhere to go.
			mPurchaser.setListener(mTransactionHandler);

			// Register the purchaser to receive notifications from the store
			PurchasingManager.registerObserver(mPurchaser); 

			// Runs after registration so replayed entries see the observer in place.
			this.restoreUnmanagedIssues();
		}

	}

    public void restoreUnmanagedIssues() {

        // Mode 0 is Context.MODE_PRIVATE.
        SharedPreferences settings = this.mContext.getSharedPreferences(PREFS_NAME, 0);

        Map<String, ?> keys = settings.getAll();

        for(String key : keys.keySet()) {

            Map<String, Object> info = (Map<String, Object>) JSON.decode(settings.getString(key, null));

            // Only entries whose decoded map has a non-null "purchase" value are replayed.
            if(info.get("purchase") != null) {

                this.doOperationWithPurchase((PurchaseResponse) info.get("purchase"));

            }

        }

    }

    public void doOperationWithPurchase(final PurchaseResponse purchase) {

        SharedPreferences settings = this.mContext.getSharedPreferences(PREFS_NAME, 0);
        final SharedPreferences.Editor editor =  settings.edit();

        SharedPreferences settingsIssue = this.mContext.getSharedPreferences(PREFS_ISSUES, 0);
        final SharedPreferences.Editor editorIssue =  settings.edit();

        // The stored JSON for this request id supplies the managed kind and MID used below.
        final Map<String, Object> info = (Map<String, Object>) JSON.decode(settings.getString(purchase.getRequestId(), ""));

        Map<String, Object> storeInfo = new HashMap<String, Object>();

        storeInfo.put("managed", info.get("managed"));
        storeInfo.put("mid", info.get("mid"));
        storeInfo.put("purchase", info.get("mid"));
        storeInfo.put("receip", info.get(purchase.getReceipt()));
        storeInfo.put("userid", info.get(purchase.getUserId()));

        editor.putString(purchase.getRequestId(), JSON.encode(storeInfo));

        // FAILED and INVALID_SKU drop both stored entries; any other status besides SUCCESSFUL
        // does nothing beyond the rewrite above.
        if (purchase.getPurchaseRequestStatus() == PurchaseResponse.PurchaseRequestStatus.FAILED ||
                purchase.getPurchaseRequestStatus() == PurchaseResponse.PurchaseRequestStatus.INVALID_SKU) {

            editor.remove(purchase.getRequestId());
            editorIssue.remove(purchase.getRequestId());


        } else if (purchase.getPurchaseRequestStatus() == PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL) {

            // One callback serves both registration branches, so cleanup is the same whichever
            // operation runs.
            DefaultOperation.OperationCallback callback = new DefaultOperation.BaseOperationCallback() {

                @Override
                public void onOperationSuccess(DefaultOperation operation, Map<String, Object> result) {

                    // Same test as the branch below that picks the term registration; only on that
                    // path is a stored issue added to the library.
                    if(info.get("managed") != "" + BillingHelper.Managed.BUNDLE && purchase.getReceipt().getItemType() != Item.ItemType.SUBSCRIPTION) {

                        // The issue is added only if decoding gives one and the library has none
                        // with its MID; it is marked Downloadable before its download starts.
                        LibraryIssue aIssue = (LibraryIssue) JSON.decode(settingsIssue.getString(purchase.getRequestId(), ""));

                        // and if we found one and we haven't it in the library
                        if(aIssue != null && Library.getInstance().getIssueForMID(aIssue.getMID()) == null) {
                            // finally add it and download it
                            Library.getInstance().addIssue(aIssue);
                            aIssue.setContentStatus(LibraryIssue.ContentStatus.Downloadable);
                            aIssue.startDownload();
                        }

                        editorIssue.remove(purchase.getRequestId());

                    }

                    // The request's info entry is removed whether or not an issue was added.
                    editor.remove(purchase.getRequestId());

                }

                @Override
                public void onOperationFailed(DefaultOperation operation, Map<String, Object> result) {

                    // On failure the stored entries are removed but the library is left unchanged.
                    if(info.get("managed") != "" + BillingHelper.Managed.BUNDLE && purchase.getReceipt().getItemType() != Item.ItemType.SUBSCRIPTION) {

                        editorIssue.remove(purchase.getRequestId());

                    }

                    editor.remove(purchase.getRequestId());

                }

            };

            if(info.get("managed") != "" + BillingHelper.Managed.BUNDLE && purchase.getReceipt().getItemType() != Item.ItemType.SUBSCRIPTION) {

                RegisterTermOperation ressourceOp = new RegisterTermOperation(mContext, callback);

                ressourceOp.setTermMid((String) info.get("mid"));

                // Every Amazon registration uses the fixed product identifier
                // "amazon-marketplace".
                ressourceOp.setProductIdentifier("amazon-marketplace");

                Map<String, Object> receipt = new HashMap<String, Object>();
                // Flag 0 is Base64.DEFAULT, so the output includes line breaks; the token text is
                // encoded once here.
                receipt.put("receipt", new String(Base64.encode(purchase.getReceipt().getPurchaseToken().getBytes(), 0)));
                receipt.put("userid", purchase.getUserId());

                // The JSON holding the encoded token and user id is Base64-encoded again, so the
                // token ends up encoded twice and the user id once.
                ressourceOp.setReceipt(new String(Base64.encode(((String) JSON.encode(receipt)).getBytes(), 0)));

                ressourceOp.start();

            } else {

                LibraryIssue aIssue = (LibraryIssue) JSON.decode(settingsIssue.getString(purchase.getRequestId(), ""));

                RegisterIssueOperation ressourceOp = new RegisterIssueOperation(mContext, callback);

                ressourceOp.setIssueMid((String) info.get("mid"));

                ressourceOp.setProductIdentifier("amazon-marketplace");
                // The issue receipt is the token Base64-encoded once, with no user id.
                ressourceOp.setReceipt(new String(Base64.encode(purchase.getReceipt().getPurchaseToken().getBytes(), 0)));

                ressourceOp.start();

            }

        }

    }

	public void stopService () {

	}

	public void purchaseBundle(String productIdentifier, String mid) {

		// Delegates with kind BUNDLE, so the request's info is stored.
		this.purchase(productIdentifier, mid, BillingHelper.Managed.BUNDLE);

	}

	public void purchaseIssue(LibraryIssue aIssue, BillingHelper.Managed managed) {

		// A null managed kind defaults to UNMANAGED.
		if (managed == null) {

			managed = BillingHelper.Managed.UNMANAGED;

		}

		SharedPreferences settings = this.mContext.getSharedPreferences(PREFS_ISSUES, 0);
		SharedPreferences.Editor editor =  settings.edit();

		editor.commit();

		// The returned request id is the key in both preferences files and is how
		// doOperationWithPurchase later matches the response.
		String requestId = PurchasingManager.initiatePurchaseRequest(aIssue.getProductIdentifier());

		editor.putString(requestId, JSON.encode(aIssue));
		// Marked Purchasing as soon as the request has started.
		aIssue.setContentStatus(LibraryIssue.ContentStatus.Purchasing);

		SharedPreferences settingsName = this.mContext.getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor editorName =  settingsName.edit();

		editor.commit();

		Map<String, Object> info = new HashMap<String, Object>();

		// The info map records the managed kind and issue MID for the later registration.
		info.put("managed", managed);
		info.put("mid", aIssue.getMID());

		editorName.putString(requestId, JSON.encode(info));

	}

	public void purchaseSubscription(String productIdentifier, String mid) {

		// Delegates with kind SUBSCRIPTION, so the request's info is stored.
		this.purchase(productIdentifier, mid, BillingHelper.Managed.SUBSCRIPTION);

	}

	public void purchase(String productIdentifier, String mid, BillingHelper.Managed managed) {

		String requestId = PurchasingManager.initiatePurchaseRequest(productIdentifier);
		
		// Only BUNDLE and SUBSCRIPTION record info; any other kind starts the request without
		// storing anything.
		if(managed == BillingHelper.Managed.BUNDLE || managed == BillingHelper.Managed.SUBSCRIPTION) {

			SharedPreferences settings = this.mContext.getSharedPreferences(PREFS_NAME, 0);
	        SharedPreferences.Editor editor =  settings.edit();

	        editor.commit();

	        Map<String, Object> info = new HashMap<String, Object>();

	        info.put("managed", managed);
	        info.put("mid", mid);


	        editor.putString(requestId, JSON.encode(info));

		}

	}

}
