/*
 * Declares callbacks for a named selector class being added or removed.
 */
package com.evdarix.ml451.v2.core.interfaces;

public interface SelectorClassListener {
    void onAddSelectorClass(String className);
    void onRemoveSelectorClass(String className);
}
