/*
 * Declares a callback with two outcomes, receiving either a success result or an error object.
 */
package com.evdarix.ml451.v2.core.interfaces;

public interface SuccessErrorCallback {
    void onSuccess(Object result);
    void onError(Object error);
}
