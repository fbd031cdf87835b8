/*
 * Builds and sends an asynchronous "ticket"/"create" API request for one issue and format, with
 * optional member IDs and lifetime, and relays the outcome to the inherited operation callbacks.
 * The setters must be called before start(). start() takes the point of sale, auth and device ID
 * from the base class and fills the parameter map from the fields.
 */
package com.evdarix.kioskcore.operation.ticket;

import android.content.Context;

import com.evdarix.kioskcore.apirequest.APIRequest;
import com.evdarix.kioskcore.apirequest.DefaultAPIOperation;
import com.evdarix.kioskcore.operation.DefaultOperation;

import java.util.HashMap;
import java.util.Map;

public class TicketCreateOperation extends DefaultAPIOperation {

    private String format;

    private String issueMid;

    /**
     * Zero is the unset default; start() checks for exactly 0, so a lifetime of zero can never be
     * sent.
     */
    private int lifetime = 0;

    public TicketCreateOperation(Context context, DefaultOperation.OperationCallback callback) {
        super(context, callback);
    }

    public TicketCreateOperation(Context context) {
        this(context, null);
    }

    // Call the api
    @Override
    public void start() {
        try {
            // Init the API request
            APIRequest req = new APIRequest();
            req.setService("ticket");
            req.setMethod("create");
            req.setPointOfSale(this.getPointOfSale());
            req.setAuth(this.getAuth());
            req.setDeviceId(this.getDeviceID());

            // Init the request params
            Map<String, Object> params = new HashMap<String, Object>();
            // Both values are put unconditionally, so if their setters were never called the map
            // carries null for these keys.
            params.put("issue", this.issueMid);
            params.put("format", this.format);
            // An empty members list is left out entirely rather than sent as an empty value.
            if ((this.getMembers() != null) && (this.getMembers().size() > 0)) {
                params.put("members", this.getMemberMIDs());
            }
            // Only sent when a lifetime was set
            if (lifetime != 0) {
                params.put("lifetime", this.lifetime);
            }
            req.setParams(params);

            // The raw result or error map from the request is handed straight to triggerSuccess or
            // triggerError, unchanged.
            req.setCallback(new APIRequest.APIRequestCallback() {
                @Override
                public void onRequestSuccess(APIRequest request, Map<String, Object> result) {
                    TicketCreateOperation.this.triggerSuccess(result);
                }
                @Override
                public void onRequestFailed(APIRequest request, Map<String, Object> error) {
                    TicketCreateOperation.this.triggerError(error);
                }
            });

            // Launch the asynchronous request
            req.execute();
        } catch (Throwable e) {
            // Any Throwable raised while building or launching the request is reported as an error
            // instead of propagating to the caller of start().
            this.triggerError(e);
        }
    }

    public String getIssueMid() {
        return issueMid;
    }

    public void setIssueMid(String issueMid) {
        this.issueMid = issueMid;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    /**
     * Returns the int field widened to double, so the value is always a whole number.
     */
    public double getLifetime() {
        return lifetime;
    }

    public void setLifetime(int duration) {
        this.lifetime = duration;
    }
}
