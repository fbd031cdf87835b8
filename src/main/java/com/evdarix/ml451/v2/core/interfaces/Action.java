/*
 * Declares an object driven by instructions, with lifecycle, selector-class, raw-param and
 * event-emitting contracts and lazy initialization.
 */
package com.evdarix.ml451.v2.core.interfaces;

public interface Action extends InstructionHandler, SelectorClassListener, OnDestroyListener, OnCreateListener, OnStartListener,
        RawParamsManager, EventEmitter, SuccessOrErrorEventEmitter, ResultEventEmitter {
    void initializeIfNeeded();
}
