/*
 * Single-method contract producing a Filter from an untyped varargs array, possibly empty.
 */
package com.evdarix.ml451.v2.core.generators;

import com.evdarix.ml451.v2.core.interfaces.Filter;

public interface FilterGenerator {
    Filter getFilter(Object... args);
}
