/*
 * Sends an issue "retrieve" API request whose parameters start assembles from the fields set
 * beforehand, then passes the API result or error to the operation callback. The target is chosen
 * by version MID first, then issue MID. Optional filters are added only when set: flags only when
 * true, strings and lists only when non-null, and the issue limit only when positive. Anything
 * thrown while the request is being built or executed is reported through triggerError instead of
 * escaping start.
 */
package com.evdarix.kioskcore.operation.issue;

import android.content.Context;

import com.evdarix.kioskcore.apirequest.APIRequest;
import com.evdarix.kioskcore.apirequest.DefaultAPIOperation;
import com.evdarix.kioskcore.operation.DefaultOperation;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This {@link DefaultAPIOperation} subclass handles the retrieval of issues.
 *
 * Basic usage :
 *
 * <pre><code>IssueRetrieveOperation operation = new IssueRetrieveOperation(context);
 * operation.setAuth("<AUTH>");
 * operation.setPointOfSale("<POINT_OF_SALE>");
 * operation.setMembers({"<MEMBER_01>", "<MEMBER_02>", ...});
 * operation.setVersionMID("<VERSION_MID>");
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
 * <p>The operation will send a request to the <code>ISSUE.retrieve</code> method of the API.</p>
 */

public class IssueRetrieveOperation extends DefaultAPIOperation {
	
	/**
	 * Takes precedence: when set, the issue MID is not sent at all.
	 */
	private String versionMID;
	/**
	 * Used only when versionMID is null; a null value is sent as an empty string.
	 */
	private String issueMID;
	/**
	 * Zero, the default, or any negative value leaves "max_issues" out of the request.
	 */
	private int maxIssues;
	/**
	 * Sent as given, with no date parsing or format check here; null leaves it out, and the same
	 * holds for endDate.
	 */
	private String startDate;
	private String endDate;
	/**
	 * This flag and the other boolean "with" flags are sent only when true, so false never appears
	 * in the request.
	 */
	private boolean withPrice;
	private boolean withPreviews;
    private boolean withSpecimens;
	private boolean withSize;
	/**
	 * Sent as a list when non-null and left out when null, as with withProductIds.
	 */
	private List<String> withDescription;
	private boolean withAddIns;
	private List<String> withProductIds;
	private boolean withNumberOfPages;
	/**
	 * Always sent; a null list is sent as an empty string instead of being left out.
	 */
	private List<String> acceptFormats;
	
	public IssueRetrieveOperation(Context context) {
		this(context, null);
	}
	
	public IssueRetrieveOperation(Context context, DefaultOperation.OperationCallback callback) {
		super(context, callback);
	}

	@Override
	public void start() {
		try {
			// Each call builds a new request from the current field values, so setters must be
			// called before start.
			APIRequest request = new APIRequest();
			request.setService("issue");
			request.setMethod("retrieve");
			request.setPointOfSale(getPointOfSale());
			request.setAuth(getAuth());
			request.setDeviceId(getDeviceID());
			
			Map<String, Object> params = new HashMap<String, Object>();

			// Example: version "v1" and issue "i1" send only {"version": "v1"}; version null and
			// issue "i1" send {"issue": "i1"}.
			if (versionMID != null) {
				params.put("version", versionMID != null ? versionMID : "");
			} else {
				params.put("issue", issueMID != null ? issueMID : "");
			}

			params.put("accept_formats", acceptFormats != null ? acceptFormats : "");

			// Members are forwarded only when present and are omitted otherwise.
			if (getMembers() != null) {
				params.put("members", getMembers());
			}
			
			// Example: a limit of 5 sends "max_issues": 5, while 0 sends nothing.
			if (getMaxIssues() > 0) {
				params.put("max_issues", getMaxIssues());
			}
			
			if (getStartDate() != null) {
				params.put("start_date", getStartDate());
			}
			
			if (getEndDate() != null) {
				params.put("end_date", getEndDate());
			}
			
			if (getWithPrice()) {
				params.put("with_price", getWithPrice());
			}
			
			if (getWithPreviews()) {
				params.put("with_previews", getWithPreviews());
			}
			
			if (getWithSpecimens()) {
				params.put("with_specimens", getWithSpecimens());
			}
			
			if (getWithNumberOfPages()) {
				params.put("with_number_of_pages", getWithNumberOfPages());
			}
			
			if (getWithSize()) {
				params.put("with_size", getWithSize());
			}
			
			if (getWithDescription() != null) {
				params.put("with_description", getWithDescription());
			}
			
			if (getWithAddIns()) {
				params.put("with_add_ins", getWithAddIns());
			}
			
			if (getWithProductIds() != null) {
				params.put("with_product_ids", getWithProductIds());
			}

			request.setParams(params);
			request.setCallback(new APIRequest.APIRequestCallback() {
				
				@Override
				public void onRequestSuccess(APIRequest request, Map<String, Object> result) {
					// The raw result map is passed on unchanged.
					triggerSuccess(result);
				}
				
				@Override
				public void onRequestFailed(APIRequest request, Map<String, Object> error) {
					triggerError(error);
				}
			});
			request.execute();
		} catch (Throwable throwable) {
			// Catches any Throwable from building or executing the request, so the caller sees the
			// failure through onOperationFailed rather than as an exception.
			triggerError(throwable);
		}
	}

	
	public String getVersionMID() {
		return versionMID;
	}
	
	public void setVersionMID(String version) {
		this.versionMID = version;
	}
	
	public String getIssueMID() {
		return issueMID;
	}
	
	public void setIssueMID(String issue) {
		this.issueMID = issue;
	}
	
	public int getMaxIssues() {
		return maxIssues;
	}
	
	public void setMaxIssues(int max_issues) {
		this.maxIssues = max_issues;
	}
	
	public String getStartDate() {
		return startDate;
	}
	
	public void setStartDate(String start_date) {
		this.startDate = start_date;
	}
	
	public String getEndDate() {
		return endDate;
	}
	
	public void setEndDate(String end_date) {
		this.endDate = end_date;
	}
	
	public boolean getWithPrice() {
		return withPrice;
	}
	
	public void setWithPrice(boolean with_price) {
		this.withPrice = with_price;
	}
	
	public boolean getWithPreviews() {
		return withPreviews;
	}
	
	public void setWithPreviews(boolean with_previews) {
		this.withPreviews = with_previews;
	}
	
	public boolean getWithSpecimens() {
		return withSpecimens;
	}
	
	public void setWithSpecimens(boolean with_specimens) {
		this.withSpecimens = with_specimens;
	}
	
	public boolean getWithSize() {
		return withSize;
	}
	
	public void setWithSize(boolean with_size) {
		this.withSize = with_size;
	}
	
	
	public List<String> getWithDescription() {
		return withDescription;
	}
	
	public void setWithDescription(List<String> with_description) {
		this.withDescription = with_description;
	}
	
	public boolean getWithAddIns() {
		return withAddIns;
	}
	
	public void setWithAddIns(boolean with_add_ins) {
		this.withAddIns = with_add_ins;
	}
	
	public List<String> getWithProductIds() {
		return withProductIds;
	}
	
	public void setWithProductIds(List<String> with_product_ids) {
		this.withProductIds = with_product_ids;
	}
	
	public boolean getWithNumberOfPages() {
		return withNumberOfPages;
	}
	
	public void setWithNumberOfPages(boolean with_number_of_pages) {
		this.withNumberOfPages = with_number_of_pages;
	}
	
	public List<String> getAcceptFormats() {
		return acceptFormats;
	}
	
	public void setAcceptFormats(List<String> accept_formats) {
		this.acceptFormats = accept_formats;
	}
	
}
