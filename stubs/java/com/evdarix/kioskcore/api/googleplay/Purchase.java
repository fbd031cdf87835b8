/*
 * Stand-in for a Google Play purchase (Purchase of Google's billing sample). The billing stand-in
 * never makes one; only a test does (IabHelper.sTestPurchase).
 */
package com.evdarix.kioskcore.api.googleplay;

public class Purchase {

    private final String mSku;
    private final String mToken;
    private final String mPackageName;
    private final String mDeveloperPayload;

    public Purchase(String sku, String token, String packageName, String developerPayload) {
        mSku = sku;
        mToken = token;
        mPackageName = packageName;
        mDeveloperPayload = developerPayload;
    }

    public String getSku() {
        return mSku;
    }

    public String getToken() {
        return mToken;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }
}
