/*
 * Single-method contract returning a plain Object, so callers must cast the result themselves.
 */
package com.evdarix.ml451.v2.core.generators;

public interface ObjectGenerator {
    Object getObject(Object... args);
}
