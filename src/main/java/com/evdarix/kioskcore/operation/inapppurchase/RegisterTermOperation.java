/*
 * Registers a subscription term purchase with the server through the "purchase_with_term" API call
 * and relays the reply to the operation's callback. The caller sets product identifier, receipt,
 * term MID and provider before start. start sends one request, either callback reports the
 * outcome, and the result is then logged.
 */
package com.evdarix.kioskcore.operation.inapppurchase;

import android.content.Context;
import android.util.Log;

import com.evdarix.kioskcore.apirequest.APIRequest;
import com.evdarix.kioskcore.apirequest.DefaultAPIOperation;
import com.evdarix.kioskcore.operation.DefaultOperation;

import java.util.HashMap;
import java.util.Map;

/**
 * Operation to register a purchase
 *
 */
public class RegisterTermOperation extends DefaultAPIOperation {

	private String paymentServiceProvider;
	private String productIdentifier;
	private String receipt;
	/**
	 * Sent as the "term" parameter when set.
	 */
	private String termMid;

	public RegisterTermOperation(Context context) {
		// Calls the superclass directly with a null callback, with the same effect as the
		// two-argument constructor given null.
		super(context, null);
	}

	public RegisterTermOperation(Context context, DefaultOperation.OperationCallback callback) {
		super(context, callback);
	}

	public String getPaymentServiceProvider() {
		return paymentServiceProvider;
	}

	public void setPaymentServiceProvider(String paymentServiceProvider) {
		this.paymentServiceProvider = paymentServiceProvider;
	}

	public String getProductIdentifier() {
		return productIdentifier;
	}

	public void setProductIdentifier(String productIdentifier) {
		this.productIdentifier = productIdentifier;
	}

	public String getReceipt() {
		return receipt;
	}

	public void setReceipt(String receipt) {
		this.receipt = receipt;
	}

	public String getTermMid() {
		return termMid;
	}

	public void setTermMid(String termMid) {
		this.termMid = termMid;
	}

	@Override
	public void start() {
		try {
			APIRequest request = new APIRequest();
			request.setService("purchase");
			request.setMethod("purchase_with_term");
			request.setPointOfSale(getPointOfSale());
			request.setAuth(getAuth());
			request.setDeviceId(getDeviceID());

			// Only non-null values are added, so an unset receipt or term is left out of the
			// request rather than sent as null.
			Map<String, Object> params = new HashMap<String, Object>();
			if (getPointOfSale() != null) {
			  params.put("point_of_sale", getPointOfSale());
			}
			if (getProductIdentifier() != null) {
			    params.put("product_id", getProductIdentifier());
			}
			if (getPaymentServiceProvider() != null) {
			    params.put("payment_service_provider", getPaymentServiceProvider());
			}
			if (getReceipt() != null) {
			    params.put("receipt", getReceipt());
			}
			if (getTermMid() != null) {
			    params.put("term", getTermMid());
			}

			request.setParams(params);

			request.setCallback(new APIRequest.APIRequestCallback() {

				@Override
				public void onRequestSuccess(APIRequest request, Map<String, Object> response) {

					// The callback runs before the log line, so the response is logged after
					// listeners have handled it.
					RegisterTermOperation.this.triggerSuccess(response);
					Log.d("MLKC", "SUCCESS REQUEST TERM = " + response);
				}

				@Override
				public void onRequestFailed(APIRequest request, Map<String, Object> error) {


					RegisterTermOperation.this.triggerError(error);
					Log.d("MLKC", "ERROR REQUEST TERM = " + error);
				}
			});

			request.execute();
		} catch (Throwable e) {
			// Exceptions during request setup or execute are reported as errors rather than thrown
			// to the caller.
			triggerError(e);
		}
	}
}
