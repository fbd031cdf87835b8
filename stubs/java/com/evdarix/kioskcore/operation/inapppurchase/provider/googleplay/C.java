/*
 * Stand-in for the constants of Google's older in-app billing sample (version 2): the states of a
 * purchase.
 */
package com.evdarix.kioskcore.operation.inapppurchase.provider.googleplay;

public class C {

    public enum PurchaseState {
        PURCHASED, CANCELED, REFUNDED
    }
}
