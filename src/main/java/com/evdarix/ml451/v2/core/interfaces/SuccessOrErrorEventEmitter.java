/*
 * Declares emitting either a success or an error, each with variable arguments.
 */
package com.evdarix.ml451.v2.core.interfaces;

public interface SuccessOrErrorEventEmitter {
    void emitSuccess(Object... params);
    void emitError(Object... params);
}
