/*
 * Stand-in for the Google Play details of a product (SkuDetails of Google's billing sample): its
 * type ("inapp" or "subs") and price text. The billing stand-in reports none.
 */
package com.evdarix.kioskcore.api.googleplay;

public class SkuDetails {

    String mType;
    String mPrice;

    public String getPrice() {
        return mPrice;
    }
}
