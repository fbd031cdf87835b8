/*
 * Builds a "right"/"retrieve" API request from the members held by the base operation plus
 * optional filters (categories, titles, versions, a date range) and flags. The server's response
 * map or error is then forwarded to the inherited triggers. Only filters that are non-null and
 * flags that are true are added, so unset options are absent from the request rather than sent as
 * empty or false values. start reads the options once, so they must be set before it is called.
 */
package com.evdarix.kioskcore.operation.right;

import android.content.Context;

import com.evdarix.kioskcore.apirequest.APIRequest;
import com.evdarix.kioskcore.apirequest.DefaultAPIOperation;
import com.evdarix.kioskcore.operation.DefaultOperation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RightRetrieveOperation extends DefaultAPIOperation {

	private List<String> categories;
	private List<String> titles;
	private List<String> versions;
	private String startDate;
	private String endDate;
	private boolean withNumberOfPages;
	private boolean withSize;
	private boolean withAddIns;

	public RightRetrieveOperation(Context context) {
		this(context, null);
	}
	
	public RightRetrieveOperation(Context context, DefaultOperation.OperationCallback callback) {
		super(context, callback);
	}

	@Override
	public void start() {

		try {
			APIRequest req = new APIRequest();
			req.setService("right");
			req.setMethod("retrieve");
			req.setPointOfSale(getPointOfSale());
			req.setAuth(getAuth());
			req.setDeviceId(getDeviceID());

			Map<String, Object> params = new HashMap<>();

			// If the first member is a map carrying a "mid", only that single mid is sent, as a
			// one-element list. For example, members [{mid:"A"},{mid:"B"}] sends ["A"]. A first
			// element that is not a map throws here, and the catch below reports that as an error.
			if (getMembers() != null && !getMembers().isEmpty() && ((Map) getMembers().get(0)).get("mid") != null) {
				HashMap<String, Object> member;
				member = (HashMap<String, Object>) getMembers().get(0);
				ArrayList<String> tabMembers = new ArrayList<String>();
				tabMembers.add((String) member.get("mid"));
				params.put("members", tabMembers);
			}
			else if (getMembers() != null) {
				params.put("members", getMembers());
			}

			if (getCategories() != null) {
				params.put("categories", getCategories());
			}

			if (getTitles() != null) {
				params.put("titles", getTitles());
			}

			if (getVersions() != null) {
				params.put("versions", getVersions());
			}

			// Dates are passed through as the strings they were set to; no format is checked here.
			if (getStartDate() != null) {
				params.put("start_date", getStartDate());
			}

			if (getEndDate() != null) {
				params.put("end_date", getEndDate());
			}

			// A false flag is left out, and a true flag is sent as the boolean true.
			if (getWithNumberOfPages()) {
				params.put("with_number_of_pages", getWithNumberOfPages());
			}

			if (getWithSize()) {
				params.put("with_size", getWithSize());
			}

			if (getWithAddIns()) {
				params.put("with_add_ins", getWithAddIns());
			}

			req.setParams(params);

			req.setCallback(new APIRequest.APIRequestCallback() {
				@Override
				public void onRequestSuccess(APIRequest request, Map<String, Object> value) {
					triggerSuccess(value);
				}

				@Override
				public void onRequestFailed(APIRequest request, Map<String, Object> error) {
					triggerError(error);
				}
			});

			req.execute();
		}
		catch (Throwable e) {
			// Exceptions from the casts or from the request are delivered through the error
			// callback.
			triggerError(e);
		}
	}

	public List<String> getCategories() {
		return categories;
	}

	public void setCategories(List<String> categories) {
		this.categories = categories;
	}

	public List<String> getTitles() {
		return titles;
	}

	public void setTitles(List<String> titles) {
		this.titles = titles;
	}

	public List<String> getVersions() {
		return versions;
	}

	public void setVersions(List<String> versions) {
		this.versions = versions;
	}

	public String getStartDate() {
		return startDate;
	}

	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}

	public String getEndDate() {
		return endDate;
	}

	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}

	public boolean getWithNumberOfPages() {
		return withNumberOfPages;
	}

	public void setWithNumberOfPages(boolean withNumberOfPages) {
		this.withNumberOfPages = withNumberOfPages;
	}

	public boolean getWithSize() {
		return withSize;
	}

	public void setWithSize(boolean withSize) {
		this.withSize = withSize;
	}

	public boolean getWithAddIns() {
		return withAddIns;
	}

	public void setWithAddIns(boolean withAddIns) {
		this.withAddIns = withAddIns;
	}
}
