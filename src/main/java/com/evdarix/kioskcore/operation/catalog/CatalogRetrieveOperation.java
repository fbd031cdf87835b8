/*
 * Builds a catalog "retrieve" API call from the filter and option settings held on the operation,
 * then passes the response to the inherited success or error handlers. Callers set values through
 * the setters and then call start(). start() reads each value through its getter and copies only
 * the set ones into a fresh parameter map. It attaches that map to a new APIRequest, along with
 * the point of sale, auth and device ID from the base class. Both callback outcomes are forwarded
 * unchanged.
 */
package com.evdarix.kioskcore.operation.catalog;

import android.content.Context;

import com.evdarix.kioskcore.apirequest.APIRequest;
import com.evdarix.kioskcore.apirequest.DefaultAPIOperation;
import com.evdarix.kioskcore.operation.DefaultOperation;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CatalogRetrieveOperation extends DefaultAPIOperation {

    /**
     * Read and written only through getParams and setParams; start() builds its own local map and
     * does not read this field.
     */
    private Map<String, Object> params;
    private String depth;
    private List<String> categories;
    private List<String> titles;
    private List<String> versions;
    /**
     * Zero or negative means the key is left out of the request.
     */
    private int issuesByVersion;
    private String startDate, endDate;
    /**
     * These flags are sent only when true, so an unset flag and an explicit false produce the same
     * request.
     */
    private boolean withPrice, withPreviews, withSpecimens, withNumberOfPages;
    private List<String> withDescription;
    private boolean withAddIns, withSize;
    private List<String> withProductIds;
    private List<String> acceptFormats;
    /**
     * Not placed in the request params; start() takes the device ID from getDeviceID() instead.
     */
    private String withDeviceId;

    public CatalogRetrieveOperation(Context context) {
        this(context, null);
    }

    public CatalogRetrieveOperation(Context context, DefaultOperation.OperationCallback operationCallback) {
        super(context, operationCallback);
    }

    @Override
    public void start() {
        try {

            // A new request is built on every start(), so settings changed between calls take
            // effect on the next call.
            APIRequest apiRequest = new APIRequest();
            apiRequest.setService("catalog");
            apiRequest.setMethod("retrieve");
            apiRequest.setPointOfSale(getPointOfSale());
            apiRequest.setAuth(getAuth());
            apiRequest.setDeviceId(getDeviceID());

            // This local map shadows the params field, so setParams has no effect on what is sent.
            Map<String, Object> params = new HashMap<>();
            // accept_formats is the only key that is always present: a null list is sent as an
            // empty list rather than omitted.
            params.put("accept_formats", (getAcceptFormats() != null) ? getAcceptFormats() : Collections.emptyList());
            if (getDepth() != null) { params.put("depth", getDepth()); }
            // Unlike the other list filters, members is skipped when it is empty as well as when
            // it is null, while an empty categories or titles list is still sent.
            if (getMembers() != null && getMembers().size() > 0) { params.put("members", getMembers()); }
            if (getCategories() != null) { params.put("categories", getCategories()); }
            if (getTitles() != null) { params.put("titles", getTitles()); }
            if (getVersions() != null) { params.put("versions", getVersions()); }
            // Example: setIssuesByVersion(3) sends 3, while the default 0 or any negative value
            // leaves the key out.
            if (getIssuesByVersion() > 0) { params.put("issues_by_version", getIssuesByVersion()); }
            if (getStartDate() != null) { params.put("start_date", getStartDate()); }
            if (getEndDate() != null) { params.put("end_date", getEndDate()); }
            // Each boolean flag adds its key with the value true only when set; false is never put
            // in the map.
            if (getWithPrice() == true) { params.put("with_price", getWithPrice()); }
            if (getWithPreviews() == true) { params.put("with_previews", getWithPreviews()); }
            if (getWithSpecimens() == true) { params.put("with_specimens", getWithSpecimens()); }
            if (getWithNumberOfPages() == true) { params.put("with_number_of_pages", getWithNumberOfPages()); }
            if (getWithSize() == true) { params.put("with_size", getWithSize()); }
            // with_description is a list rather than a flag, and it is sent whenever it is
            // non-null, even when empty.
            if (getWithDescription() != null) { params.put("with_description", getWithDescription()); }
            if (getWithAddIns() == true) { params.put("with_add_ins", getWithAddIns()); }
            if (getWithProductIds() != null) { params.put("with_product_ids", getWithProductIds()); }
            apiRequest.setParams(params);

            // Both handlers pass the raw response map straight to the base class without
            // inspecting it.
            apiRequest.setCallback(new APIRequest.APIRequestCallback() {
                @Override
                public void onRequestSuccess(APIRequest apiRequest, Map<String, Object> apiResponse) {
                    triggerSuccess(apiResponse);
                }

                @Override
                public void onRequestFailed(APIRequest apiRequest, Map<String, Object> apiResponse) {
                    triggerError(apiResponse);
                }
            });
            apiRequest.execute();

        } catch (Exception e) {
            // Only Exception subclasses reach this handler, so an Error thrown while building the
            // request leaves start(). The operations below catch Throwable instead.
            triggerError(e);
        }
    }

    public List<String> getAcceptFormats() {
        return acceptFormats;
    }

    public void setAcceptFormats(List<String> acceptFormats) {
        this.acceptFormats = acceptFormats;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    public String getDepth() {
        return depth;
    }

    public void setDepth(String depth) {
        this.depth = depth;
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

    public int getIssuesByVersion() {
        return issuesByVersion;
    }

    public void setIssuesByVersion(int issuesByVersion) {
        this.issuesByVersion = issuesByVersion;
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

    public boolean getWithPrice() {
        return withPrice;
    }

    public void setWithPrice(boolean withPrice) {
        this.withPrice = withPrice;
    }

    public boolean getWithPreviews() {
        return withPreviews;
    }

    public void setWithPreviews(boolean withPreviews) {
        this.withPreviews = withPreviews;
    }

    public boolean getWithSpecimens() {
        return withSpecimens;
    }

    public void setWithSpecimens(boolean withSpecimens) {
        this.withSpecimens = withSpecimens;
    }

    public boolean getWithNumberOfPages() {
        return withNumberOfPages;
    }

    public void setWithNumberOfPages(boolean withNumberOfPages) {
        this.withNumberOfPages = withNumberOfPages;
    }

    public List<String> getWithDescription() {
        return withDescription;
    }

    public void setWithDescription(List<String> withDescription) {
        this.withDescription = withDescription;
    }

    public boolean getWithAddIns() {
        return withAddIns;
    }

    public void setWithAddIns(boolean withAddIns) {
        this.withAddIns = withAddIns;
    }

    public List<String> getWithProductIds() {
        return withProductIds;
    }

    public void setWithProductIds(List<String> withProductIds) {
        this.withProductIds = withProductIds;
    }

    public boolean getWithSize() {
        return withSize;
    }

    public void setWithSize(boolean withSize) {
        this.withSize = withSize;
    }

    public String getWithDeviceId() {
        return withDeviceId;
    }

    public void setWithDeviceId(String withDeviceId) {
        this.withDeviceId = withDeviceId;
    }

}
