/*
 * Declares a single close operation that takes no arguments.
 */
package com.evdarix.ml451.v2.core.interfaces;

public interface Closable {
    void close();
}
