/*
 * Single-method contract returning a Widget built from any number of untyped arguments.
 */
package com.evdarix.ml451.v2.core.generators;

import com.evdarix.ml451.v2.core.interfaces.Widget;

public interface WidgetGenerator {
    Widget getWidget(Object... args);
}
