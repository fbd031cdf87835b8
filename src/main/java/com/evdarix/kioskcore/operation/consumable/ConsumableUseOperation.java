/*
 * Sends a consumable "use" API call that names one consumable and one issue by ID, then hands the
 * response to triggerSuccess or triggerError. Callers set both IDs before start(). start() builds
 * a fresh request from the base class's point of sale, auth and device ID. Any Throwable during
 * setup also goes to triggerError.
 */
package com.evdarix.kioskcore.operation.consumable;

import android.content.Context;

import com.evdarix.kioskcore.apirequest.APIRequest;
import com.evdarix.kioskcore.apirequest.DefaultAPIOperation;
import com.evdarix.kioskcore.operation.DefaultOperation;

import java.util.HashMap;
import java.util.Map;

public class ConsumableUseOperation extends DefaultAPIOperation {

    /**
     * Both IDs start as empty strings, so start() sends "" for any ID that was never set.
     */
    private String consumableMID = "";
    private String issueMID = "";

    public ConsumableUseOperation(Context context) {
        this(context, null);
    }

    public ConsumableUseOperation(Context context, DefaultOperation.OperationCallback operationCallback) {
        super(context, operationCallback);
    }

    @Override
    public void start() {
        try {

            APIRequest apiRequest = new APIRequest();
            apiRequest.setService("consumable");
            apiRequest.setMethod("use");
            apiRequest.setPointOfSale(getPointOfSale());
            apiRequest.setAuth(getAuth());
            apiRequest.setDeviceId(getDeviceID());

            Map<String, Object> params = new HashMap<>();
            // Both keys are always present, and a null set through the setter is replaced with "",
            // so the map never holds null for these keys.
            params.put("consumable", (consumableMID != null) ? consumableMID : "");
            params.put("issue", (issueMID != null) ? issueMID : "");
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
            triggerError(e);
        }
    }

    public String getConsumableMID() {
        return consumableMID;
    }

    /**
     * Accepts null. start() turns it into an empty string when sending, while getConsumableMID()
     * still returns null.
     */
    public void setConsumableMID(String consumableMID) {
        this.consumableMID = consumableMID;
    }

    public String getIssueMID() {
        return issueMID;
    }

    /**
     * Same null handling as setConsumableMID: a null is sent as "" but stored and returned as
     * null.
     */
    public void setIssueMID(String issueMID) {
        this.issueMID = issueMID;
    }
}
