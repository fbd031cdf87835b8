/*
 * Declares an instruction handler with lifecycle and selector-class callbacks, lazy initialization
 * and hooks for handling the back press.
 */
package com.evdarix.ml451.v2.core.interfaces;

public interface Application extends InstructionHandler, SelectorClassListener, OnDestroyListener, OnCreateListener, OnStartListener {
    void initializeIfNeeded();
    boolean shouldHandleBackPressedManually();
    void emitOnBackPressedEvent();
}
