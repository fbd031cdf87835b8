/*
 * Coordinates store purchases through one shared instance. The purchase methods ask BillingHelper
 * for a purchase, and issue purchases first save the issue as JSON under its MID. startService
 * starts BillingService, installs a Handler that receives verified purchases and asks for past
 * transactions to be restored. Each verified purchase goes through doOperationWithPurchase. A
 * completed purchase is turned into a Base64 receipt and registered with a term or issue
 * operation, and that operation's callback adds the saved issue to the Library and starts its
 * download. The Handler is set up only in startService.
 */
package com.evdarix.kioskcore.operation.inapppurchase.provider.googleplay;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

import com.evdarix.kioskcore.api.googleplay.IabHelper;
import net.arnx.jsonic.JSON;
import com.evdarix.kioskcore.library.Library;
import com.evdarix.kioskcore.library.LibraryIssue;
import com.evdarix.kioskcore.operation.DefaultOperation;
import com.evdarix.kioskcore.operation.KioskCoreContext;
import com.evdarix.kioskcore.operation.inapppurchase.RegisterIssueOperation;
import com.evdarix.kioskcore.operation.inapppurchase.RegisterTermOperation;

import java.util.HashMap;
import java.util.Map;

public class GooglePlayPurchaseOperation {

	/**
	 * Created lazily by the synchronized getInstance, so each caller shares the same context and
	 * handler.
	 */
	private static GooglePlayPurchaseOperation sInstance = null;
	public static final String PREFS_NAME = "InApp";
	public static final String PREFS_ISSUES = "Issues";
	IabHelper mHelper;
	public Context mContext;
	public Handler mTransactionHandler;

	public GooglePlayPurchaseOperation() {
		// No field initializer sets mContext, so it is always null here and the context always
		// comes from the KioskCoreContext default.
		if (mContext == null)
            mContext = KioskCoreContext.defaultContext().getContext();
	}

	public static synchronized GooglePlayPurchaseOperation getInstance() {
		if (sInstance == null) {
			sInstance = new GooglePlayPurchaseOperation();
		}
		return sInstance;
	}

	/* Lifecycle-like methods */

	public void startService() {
		if (mContext != null) {
			mContext.startService(new Intent(mContext, BillingService.class));
			// A Handler built without a Looper binds to the calling thread's looper, so
			// startService needs a thread that has one.
			mTransactionHandler = new Handler() {

				@Override
				public void handleMessage(Message msg) {
					// msg.obj is cast straight to VerifiedPurchase, so any other object in a
					// message throws ClassCastException.
					doOperationWithPurchase((BillingSecurity.VerifiedPurchase)msg.obj);
				}
			};
			BillingHelper.setHandler(mTransactionHandler);
			BillingHelper.restoreTransactionInformation(BillingSecurity.generateNonce());

			this.restoreUnmanagedIssues();
		}
	}

	/**
	 * Reads every key in the InApp preferences, decodes each stored string as a JSON map and
	 * replays any entry that has a "purchase" value.
	 */
	public void restoreUnmanagedIssues() {
		SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		Map<String, ?> items = settings.getAll();

		for (String k : items.keySet()) {

			Map<String, Object> item = (Map<String, Object>) JSON.decode(settings.getString(k, null));

			if (item.get("purchase") != null) {
				doOperationWithPurchase((BillingSecurity.VerifiedPurchase)item.get("purchase"));
			}
		}
	}

	public void doOperationWithPurchase(final BillingSecurity.VerifiedPurchase purchase) {

		SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = settings.edit();
        final SharedPreferences settingsIssue = mContext.getSharedPreferences(PREFS_ISSUES, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editorIssue = settings.edit();

		// Only these three states do anything; any other state leaves the preferences alone.
		if (purchase.purchaseState == C.PurchaseState.CANCELED) {
			editor.remove(purchase.uniqueId);
            editorIssue.remove(purchase.uniqueId);

		} else if (purchase.purchaseState == C.PurchaseState.REFUNDED) {
			// Refunds are ignored.
		} else if (purchase.purchaseState == C.PurchaseState.PURCHASED) {
			// Both outcomes drop the InApp entry; for purchases that are not bundles or
			// subscriptions, the saved issue entry is dropped as well.
			DefaultOperation.OperationCallback callback = new DefaultOperation.BaseOperationCallback() {
				@Override public void onOperationFailed(DefaultOperation pOperation, Map<String, Object> pInfos) {
                    if ((purchase.managed != BillingHelper.Managed.BUNDLE) && (purchase.managed != BillingHelper.Managed.SUBSCRIPTION))
                        editorIssue.remove(purchase.uniqueId);
                    editor.remove(purchase.uniqueId);
				}
				@Override public void onOperationSuccess(DefaultOperation pOperation, Map<String, Object> pInfos) {
                    if ((purchase.managed != BillingHelper.Managed.BUNDLE) && (purchase.managed != BillingHelper.Managed.SUBSCRIPTION)) {
                        LibraryIssue libraryIssue = (LibraryIssue) JSON.decode(settingsIssue.getString(purchase.uniqueId, ""));
                        if (libraryIssue != null) {
                            LibraryIssue issue = Library.getInstance().getIssueForMID(libraryIssue.getMID());
                            // Adding only when the Library has no issue with that MID avoids a
                            // duplicate entry when a purchase is replayed.
                            if (issue == null) {
                                Library.getInstance().addIssue(libraryIssue);
                                libraryIssue.setContentStatus(LibraryIssue.ContentStatus.Downloadable);
                                libraryIssue.startDownload();
                            }
                        }
                        editorIssue.remove(purchase.uniqueId);
                    }
                    editor.remove(purchase.uniqueId);
				}
			};


			Map<String,Object> receiptInfos = new HashMap<String, Object>();
			receiptInfos.put("signedData", purchase.signedData);
			receiptInfos.put("signature", purchase.signature);
			// The receipt is the JSON object {"signedData": ..., "signature": ...} encoded to
			// bytes and then to Base64.
			String receipt = Base64.encode(JSON.encode(receiptInfos).getBytes());
            // Subscriptions and bundles are registered as terms under their uniqueId, and
            // everything else as an issue under its MID.
            if (purchase.managed == BillingHelper.Managed.SUBSCRIPTION || purchase.managed == BillingHelper.Managed.BUNDLE) {
                RegisterTermOperation registerTermOperation = new RegisterTermOperation(this.mContext, callback);
                registerTermOperation.setTermMid(purchase.uniqueId);
                registerTermOperation.setProductIdentifier("google-play");
                registerTermOperation.setReceipt(receipt);
                registerTermOperation.start();
            }
            else {
                LibraryIssue libraryIssue = (LibraryIssue) JSON.decode(settingsIssue.getString(purchase.uniqueId, ""));
                RegisterIssueOperation registerIssueOperation = new RegisterIssueOperation(this.mContext, callback);
                registerIssueOperation.setIssueMid(purchase.uniqueId);
                registerIssueOperation.setProductIdentifier("google-play");
                registerIssueOperation.setReceipt(receipt);
                registerIssueOperation.start();
            }
		}
	}

	public void stopService() {
		BillingHelper.stopService();
	}

	/* Purchase methods */

	public void purchaseBundle(String vendorSKU, String bundleId) {
		this.purchase(vendorSKU, bundleId, BillingHelper.Managed.BUNDLE);
	}

	public void purchaseIssue(LibraryIssue issue, BillingHelper.Managed managed) {

		// A null managed type falls back to UNMANAGED.
		if (managed == null)
			managed = BillingHelper.Managed.UNMANAGED;

        SharedPreferences settings = mContext.getSharedPreferences(PREFS_ISSUES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // Keyed by MID because purchase passes the MID as uniqueId, which is how
        // doOperationWithPurchase finds this entry again.
        editor.putString(issue.getMID(), JSON.encode(issue));
        editor.commit();

		this.purchase(issue.getProductIdentifier(), issue.getMID(), managed);
		// The status becomes Purchasing even when purchase skipped the request because billing is
		// unsupported.
		issue.setContentStatus(LibraryIssue.ContentStatus.Purchasing);
	}

	public void purchaseSubscription(String vendorSKU, String subscriptionId) {
		this.purchase(vendorSKU, subscriptionId, BillingHelper.Managed.SUBSCRIPTION);
	}

	public void purchase(String vendorSKU, String uniqueId, BillingHelper.Managed managed) {
		// When billing is unsupported the request is dropped without notifying the caller.
		if (BillingHelper.isBillingSupported()) {
			BillingHelper.requestPurchase(mContext, vendorSKU, uniqueId, managed);
		}
	}

}
