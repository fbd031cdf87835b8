/*
 * Holds a request's basic-auth value and business; both start empty, which APIRequest treats as
 * unset and replaces with context defaults.
 */
package com.evdarix.kioskcore.apirequest;

public class APIRequestAuthInfo {
    private String mBasicAuth = "";
    private String mBusiness = "";

    public String getBasicAuth() {
        return mBasicAuth;
    }

    public void setBasicAuth(String mBasicAuth) {
        this.mBasicAuth = mBasicAuth;
    }

    public String getBusiness() {
        return mBusiness;
    }

    public void setBusinness(String mBusinness) {
        this.mBusiness = mBusinness;
    }


}
