/*
 * Sends a category "retrieve" API call, optionally filtered by a category ID, a depth and a titles
 * flag, and hands the response map to triggerSuccess or triggerError. start() builds a fresh
 * APIRequest each time from the base class's point of sale, auth and device ID. It adds only the
 * options that are set and then executes the request. Any Throwable thrown during setup is also
 * passed to triggerError.
 */
package com.evdarix.kioskcore.operation.category;

import android.content.Context;

import com.evdarix.kioskcore.apirequest.APIRequest;
import com.evdarix.kioskcore.apirequest.DefaultAPIOperation;
import com.evdarix.kioskcore.operation.DefaultOperation;

import java.util.HashMap;
import java.util.Map;

public class CategoryRetrieveOperation extends DefaultAPIOperation {

    private String categoryMID;
    /**
     * Sent only when greater than zero; the default 0 leaves the key out.
     */
    private int depth;
    private boolean withTitles;

    public CategoryRetrieveOperation(Context context) {
        this(context, null);
    }

    public CategoryRetrieveOperation(Context context, DefaultOperation.OperationCallback operationCallback) {
        super(context, operationCallback);
    }

    @Override
    public void start() {
        try {

            APIRequest apiRequest = new APIRequest();
            apiRequest.setService("category");
            apiRequest.setMethod("retrieve");
            apiRequest.setPointOfSale(getPointOfSale());
            apiRequest.setAuth(getAuth());
            apiRequest.setDeviceId(getDeviceID());

            Map<String, Object> params = new HashMap<>();
            // With nothing set, the params map stays empty and the request carries no filters.
            if (categoryMID != null) { params.put("category", categoryMID); }
            // Example: setDepth(2) sends depth 2, while 0 or -1 omits it.
            if (depth > 0) { params.put("depth", depth); }
            // Sent only as true; false is never put in the map.
            if (withTitles) { params.put("with_titles", withTitles); }
            apiRequest.setParams(params);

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

        } catch (Throwable e) {
            // Catching Throwable also routes Errors raised during setup to the error handler.
            triggerError(e);
        }
    }

    public String getCategoryMID() {
        return categoryMID;
    }

    public void setCategoryMID(String categoryMID) {
        this.categoryMID = categoryMID;
    }

    public int getDepth() {
        return depth;
    }

    public void setDepth(int depth) {
        this.depth = depth;
    }

    public boolean getWithTitles() {
        return withTitles;
    }

    public void setWithTitles(boolean withTitles) {
        this.withTitles = withTitles;
    }
}
