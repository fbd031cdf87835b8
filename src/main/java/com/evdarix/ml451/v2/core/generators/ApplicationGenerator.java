/*
 * Single-method contract returning an Application built from a variable, untyped argument list.
 */
package com.evdarix.ml451.v2.core.generators;

import com.evdarix.ml451.v2.core.interfaces.Application;

public interface ApplicationGenerator {
    Application getApplication(Object... args);
}
