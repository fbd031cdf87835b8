/*
 * Base for operations that call the platform API. The constructor takes basic auth, business,
 * point of sale, device ID, members and main member from KioskCoreContext.defaultContext() once,
 * and subclasses read them through the getters or replace them through the setters before use. It
 * holds no request logic itself; getMemberMIDs derives the member identifiers from the stored
 * member maps.
 */
package com.evdarix.kioskcore.apirequest;

import android.content.Context;

import com.evdarix.kioskcore.operation.DefaultOperation;
import com.evdarix.kioskcore.operation.KioskCoreContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class DefaultAPIOperation extends DefaultOperation {

    private APIRequestAuthInfo mAuth;
    private String mPointOfSale;
    private String mDeviceID;
    private List<Map<String, Object>> mMembers;
    private String mMainMember;

    /**
     * Values are taken from the context here, once; use the setters to give this operation
     * different ones.
     */
    public DefaultAPIOperation(Context context,
                               DefaultOperation.OperationCallback callback) {
        super(context, callback);
        KioskCoreContext kcc = KioskCoreContext.defaultContext();
        mAuth = new APIRequestAuthInfo();
        mAuth.setBasicAuth(kcc.getBasicAuth());
        mAuth.setBusinness(kcc.getBusiness());
        mPointOfSale = kcc.getPointOfSale();
        mDeviceID = kcc.getDeviceID();
        mMembers = kcc.getMembers();
        mMainMember = kcc.getMainMember();

    }

    /**
     * @return the authData
     */
    public APIRequestAuthInfo getAuth() {
        return mAuth;
    }

    /**
     * @param authData the authData to set
     */
    public void setAuth(APIRequestAuthInfo authData) {
        this.mAuth = authData;
    }

    /**
     * @return the pointOfSale
     */
    public String getPointOfSale() {
        return mPointOfSale;
    }

    /**
     * @param pointOfSale the pointOfSale to set
     */
    public void setPointOfSale(String pointOfSale) {
        this.mPointOfSale = pointOfSale;
    }

    /**
     * @return the deviceId
     */
    public String getDeviceID() {
        return mDeviceID;
    }

    /**
     * @param deviceId the deviceId to set
     */
    public void setDeviceID(String deviceId) {
        this.mDeviceID = deviceId;
    }

    /**
     * Returns an empty list when members is null; otherwise one entry per member map, in list
     * order, taken from its "mid" key, so a member without "mid" adds null and a non-String value
     * throws ClassCastException.
     */
    public List<String> getMemberMIDs() {
        List<String> result = new ArrayList<String>();
        if (getMembers() != null) {
            for (Map<String, Object> member : getMembers()) {
                result.add((String) member.get("mid"));
            }
            return result;
        } else {
            return result;
        }
    }

    /**
     * @return the members
     */
    public List<Map<String, Object>> getMembers() {
        return mMembers;
    }

    /**
     * @param members the members to set
     */
    public void setMembers(List<Map<String, Object>> members) {
        this.mMembers = members;
    }

    /**
     * @return the mainMember
     */
    public String getMainMember() {
        return mMainMember;
    }

    /**
     * @param mainMember the mainMember to set
     */
    public void setMainMember(String mainMember) {
        this.mMainMember = mainMember;
    }

}
