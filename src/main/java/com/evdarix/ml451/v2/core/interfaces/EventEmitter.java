package com.evdarix.ml451.v2.core.interfaces;

/**
 * Declares emitting a named event with any number of arguments.
 */
public interface EventEmitter {
    void emitEvent(String eventName, Object... params);
}
