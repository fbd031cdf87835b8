/*
 * Declares emitting a result made of any number of values.
 */
package com.evdarix.ml451.v2.core.interfaces;

public interface ResultEventEmitter {
    void emitResult(Object... params);
}
