/*
 * Declares an empty public class with no fields or methods.
 */
package com.evdarix.ml451.core.widget.components.tiledlayer;

public class TiledView {
}
