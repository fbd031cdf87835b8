/*
 * Stand-in for the Amazon in-app purchasing SDK's Item: a product's SKU, type and price text. The
 * purchasing stand-in reports none.
 */
package com.amazon.inapp.purchasing;

public class Item {

    public enum ItemType {
        ENTITLED, SUBSCRIPTION
    }

    private String mSku;
    private String mPrice;

    public String getSku() {
        return mSku;
    }

    public String getPrice() {
        return mPrice;
    }
}
