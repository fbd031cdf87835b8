/*
 * Registers a paid issue with the server through the "purchase_issue" API call and passes the
 * server reply to the operation's callback. Callers set the product identifier, receipt, issue
 * MID, provider and optionally the price, then call start. IssuePurchaseOperation does this after
 * billing or, in debug mode, with a placeholder receipt.
 */
package com.evdarix.kioskcore.operation.inapppurchase;

import android.content.Context;

import com.evdarix.kioskcore.apirequest.APIRequest;
import com.evdarix.kioskcore.apirequest.DefaultAPIOperation;
import com.evdarix.kioskcore.operation.DefaultOperation;

import java.util.HashMap;
import java.util.Map;

/**
 * Operation to register a purchase
 *
 */
public class RegisterIssueOperation extends DefaultAPIOperation {

	private String paymentServiceProvider;
	private String productIdentifier;
	private String receipt;
	private String issueMid;
	private String termMid;
	/**
	 * Price string sent as "price" when set; IssuePurchaseOperation fills it from the normalized
	 * product price.
	 */
	private String price;

	public RegisterIssueOperation(Context context) {
		this(context, null);
	}

	public RegisterIssueOperation(Context context, DefaultOperation.OperationCallback callback) {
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

	public String getIssueMid() {
		return issueMid;
	}

	public void setIssueMid(String issueMid) {
		this.issueMid = issueMid;
	}

	public String getTermMid() {
		return termMid;
	}

	public void setTermMid(String termMid) {
		this.termMid = termMid;
	}

	public void setPrice(String price) {
    this.price = price;
  }

	public String getPrice() {
	  return this.price;
  }

	@Override
	public void start() {
		try {
			APIRequest request = new APIRequest();
			request.setService("purchase");
			request.setMethod("purchase_issue");
			request.setPointOfSale(getPointOfSale());
			request.setAuth(getAuth());
			request.setDeviceId(getDeviceID());

			// Each parameter is added only when its value is non-null, so unset fields are left
			// out of the request instead of being sent as null. The point of sale travels both on
			// the request and as "point_of_sale".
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
			if (getIssueMid() != null) {
			    params.put("issue", getIssueMid());
			}
			if (getPrice() != null) {
				params.put("price", getPrice());
			}

			request.setParams(params);

			request.setCallback(new APIRequest.APIRequestCallback() {

				@Override
				public void onRequestSuccess(APIRequest request, Map<String, Object> response) {
					// The response is forwarded as it is; no status field is checked here, unlike
					// the coupon call.
					RegisterIssueOperation.this.triggerSuccess(response);
				}

				@Override
				public void onRequestFailed(APIRequest request, Map<String, Object> error) {
					RegisterIssueOperation.this.triggerError(error);
				}
			});

			request.execute();
		} catch (Throwable e) {
			// Exceptions thrown while building or sending the request become errors on this
			// operation.
			triggerError(e);
		}
	}
}
