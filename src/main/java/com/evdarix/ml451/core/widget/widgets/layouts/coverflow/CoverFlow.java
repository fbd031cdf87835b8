/*
 * An empty public class with no fields or methods of its own.
 */
package com.evdarix.ml451.core.widget.widgets.layouts.coverflow;

public class CoverFlow {

}
