/*
 * Declares the same combined contract as Action: instructions, lifecycle, selector classes, raw
 * params, events and lazy initialization.
 */
package com.evdarix.ml451.v2.core.interfaces;

public interface Asset extends InstructionHandler, SelectorClassListener, OnDestroyListener, OnCreateListener, OnStartListener,
        RawParamsManager, EventEmitter, SuccessOrErrorEventEmitter, ResultEventEmitter {
    void initializeIfNeeded();
}
