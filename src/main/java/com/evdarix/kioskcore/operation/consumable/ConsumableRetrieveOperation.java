/*
 * Sends a consumable "retrieve" API call for the members returned by the inherited getMembers(),
 * reduced to their "mid" values, and hands the response to triggerSuccess or triggerError. It
 * holds no state of its own, and start() builds a fresh request each time. Any Throwable during
 * setup, such as a member that is not a Map, is routed to triggerError.
 */
package com.evdarix.kioskcore.operation.consumable;

import android.content.Context;

import com.evdarix.kioskcore.apirequest.APIRequest;
import com.evdarix.kioskcore.apirequest.DefaultAPIOperation;
import com.evdarix.kioskcore.operation.DefaultOperation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ConsumableRetrieveOperation extends DefaultAPIOperation {
    public ConsumableRetrieveOperation(Context context) {
        this(context, null);
    }

    public ConsumableRetrieveOperation(Context context, DefaultOperation.OperationCallback operationCallback) {
        super(context, operationCallback);
    }

    @Override
    public void start() {
        try {

            APIRequest apiRequest = new APIRequest();
            apiRequest.setService("consumable");
            apiRequest.setMethod("retrieve");
            apiRequest.setPointOfSale(getPointOfSale());
            apiRequest.setAuth(getAuth());
            apiRequest.setDeviceId(getDeviceID());

            Map<String, Object> params = new HashMap<>();
            ArrayList<String> members = new ArrayList<>();
            // A null members list omits the key, but an empty list still sends members as an empty
            // list.
            if (getMembers() != null) {
                for (int i = 0; i < getMembers().size(); ++ i) {
                    // Each element is cast to a Map and its "mid" entry is taken. A missing entry
                    // adds null, and a non-Map element throws ClassCastException, which is caught
                    // below.
                    members.add((String) ((Map) getMembers().get(i)).get("mid"));
                }
                params.put("members", members);
            }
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
}
