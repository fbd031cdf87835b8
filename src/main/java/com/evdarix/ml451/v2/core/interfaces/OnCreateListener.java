/*
 * Declares a callback with no arguments for the creation stage of the lifecycle.
 */
package com.evdarix.ml451.v2.core.interfaces;

public interface OnCreateListener {
    void onCreate();
}
