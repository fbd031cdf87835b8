package com.evdarix.kioskcore.operation.issue;

import android.content.Context;

import com.evdarix.kioskcore.apirequest.APIRequest;
import com.evdarix.kioskcore.apirequest.DefaultAPIOperation;
import com.evdarix.kioskcore.operation.DefaultOperation;

import java.util.HashMap;
import java.util.Map;

/**
 * This {@link DefaultAPIOperation} subclass handles the retrieval of the summary of an issue.
 *
 * <p>Basic usage :
 *
 * <pre><code>IssueSummaryOperation operation = new IssueSummaryOperation(context);
 * operation.setAuth("<AUTH>");
 * operation.setPointOfSale("<POINT_OF_SALE>");
 * operation.setMembers({"<MEMBER_01>", "<MEMBER_02>", ...});
 * operation.setIssueMID("<ISSUE_MID>");
 * operation.setCallback(new DefaultOperation.OperationCallback() {
 *
 *     // The request execution was successful. The raw JSON response dictionary is passed.
 *     public void onOperationSuccess(DefaultOperation operation, Map data) {
 *     }
 *
 *     // An error occurred within the request. Either a connectivity issue (unavailable network
 *     // or no internet, or an API error containing a status code and a message.
 *     public void onOperationFailed(DefaultOperation operation, Map error) {
 *     }
 *
 * });
 * operation.start();</code></pre>
 *
 * <p>The operation will send a request to the <code>ISSUE.get_summary</code> method of the API,
 * passing the {@link #getIssueMID()}. The mandatory parameters are as well passed.</p>
 */

public class IssueSummaryOperation extends DefaultAPIOperation {

	private String issueMID;
	
	public IssueSummaryOperation(Context context) {
		this(context, null);
	}
	
	public IssueSummaryOperation(Context context, DefaultOperation.OperationCallback callback) {
		super(context, callback);
	}

	@Override
	public void start() {
		try {
			APIRequest request = new APIRequest();
			request.setService("issue");
			request.setMethod("get_summary");
			request.setPointOfSale(getPointOfSale());
			request.setAuth(getAuth());
			request.setDeviceId(getDeviceID());
			
			Map<String, Object> params = new HashMap<String, Object>();
			// "issue" is always put, even when issueMID is null. The request is sent regardless.
			params.put("issue", issueMID);

			// members is left out of the request when null.
			if (getMembers() != null) {
				params.put("members", getMembers());
			}

			request.setParams(params);
			request.setCallback(new APIRequest.APIRequestCallback() {
				
				@Override
				public void onRequestSuccess(APIRequest request, Map<String, Object> result) {
					// The raw API result is passed through unchanged.
					triggerSuccess(result);
				}
				
				@Override
				public void onRequestFailed(APIRequest request, Map<String, Object> error) {
					triggerError(error);
				}
			});
			request.execute();
		} catch (Throwable throwable) {
			// Failures while building or executing the request reach the error callback instead of
			// being thrown from start().
			triggerError(throwable);
		}
	}

	
	public String getIssueMID() {
		return issueMID;
	}
	
	public void setIssueMID(String issueMID) {
		this.issueMID = issueMID;
	}
	
}
