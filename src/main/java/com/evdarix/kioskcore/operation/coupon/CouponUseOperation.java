/*
 * Redeems a coupon by name through the API's coupon "use" call and maps the reply onto the
 * operation's success or error callbacks. The caller sets the name with setName before start.
 * start builds one APIRequest carrying point of sale, auth and device id, sends it, and decides
 * the outcome from the reply's "value" flag. Setup failures, request failures and rejected coupons
 * all end in triggerError.
 */
package com.evdarix.kioskcore.operation.coupon;

import android.content.Context;

import com.evdarix.kioskcore.apirequest.APIRequest;
import com.evdarix.kioskcore.apirequest.DefaultAPIOperation;
import com.evdarix.kioskcore.operation.DefaultOperation;
import com.evdarix.kioskcore.utils.Booleans;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The operation to use a coupon
 * 
 */
public class CouponUseOperation extends DefaultAPIOperation {
    
    /**
     * Coupon name sent as the "name" parameter; null is sent as an empty string.
     */
    private String name;
    
    public CouponUseOperation(
            Context context) {
        this(context, null);
    }
    
    public CouponUseOperation(
            Context context,
            DefaultOperation.OperationCallback callback) {
        super(context, callback);
    }
    
    @Override
    public void start() {
        try {
            APIRequest request = new APIRequest();
            request.setService("coupon");
            request.setMethod("use");
            request.setPointOfSale(getPointOfSale());
            request.setAuth(getAuth());
            request.setDeviceId(getDeviceID());
            
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("name", name != null ? name : "");
            // When there is no main member, the member entry is left out rather than sent as null.
            if (getMainMember() != null) {
                params.put("member", getMainMember());
            }
            
            request.setParams(params);
            
            request.setCallback(new APIRequest.APIRequestCallback() {
                
                @Override
                public void onRequestSuccess(APIRequest request, Map<String, Object> response) {
                    // A truthy "value" means the coupon was accepted, and the whole response goes
                    // to success. Otherwise, when "message" is a list, the "text" of its first
                    // entry becomes the error text: for example [{text: "Expired"}] gives error
                    // "unknown" with "Expired". Any other shape falls back to "Invalid coupon.".
                    boolean status = Booleans.asBoolean(response.get("value"));
                    if (status) {
                        CouponUseOperation.this.triggerSuccess(response);
                    } else {
                        if (response.get("message") instanceof List) {
                            List<Map<String, Object>> message = (List<Map<String, Object>>) response.get("message");
                            CouponUseOperation.this.triggerError("unknown", (String) message.get(0).get("text"));
                        } else {
                            CouponUseOperation.this.triggerError("unknown", "Invalid coupon.");
                        }
                    }
                }
                
                @Override
                public void onRequestFailed(APIRequest request, Map<String, Object> error) {
                    CouponUseOperation.this.triggerError(error);
                }
            });
            
            request.execute();
        } catch (Throwable e) {
            triggerError(e);
        }
    }
    
    public String getName() {
        return name;
    }
    
    public void setName(String name) {
        this.name = name;
    }
}
