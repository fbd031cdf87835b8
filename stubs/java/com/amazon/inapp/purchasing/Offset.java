/*
 * Stand-in for the Amazon in-app purchasing SDK's Offset: where in the purchase history a
 * purchase-updates request starts.
 */
package com.amazon.inapp.purchasing;

public enum Offset {
    BEGINNING
}
