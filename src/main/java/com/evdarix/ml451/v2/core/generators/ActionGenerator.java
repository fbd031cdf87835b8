/*
 * Single-method contract that builds an Action from any number of untyped arguments.
 */
package com.evdarix.ml451.v2.core.generators;

import com.evdarix.ml451.v2.core.interfaces.Action;

public interface ActionGenerator {
    Action getAction(Object... args);
}
