/*
 * Stand-in for the Amazon in-app purchasing SDK's Receipt: a bought product's SKU, type and
 * purchase token. The purchasing stand-in never makes one.
 */
package com.amazon.inapp.purchasing;

public class Receipt {

    private String mSku;
    private Item.ItemType mItemType;
    private String mPurchaseToken;

    public String getSku() {
        return mSku;
    }

    public Item.ItemType getItemType() {
        return mItemType;
    }

    public String getPurchaseToken() {
        return mPurchaseToken;
    }
}
