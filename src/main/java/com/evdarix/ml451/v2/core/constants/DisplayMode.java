/*
 * Lists the display modes fit, fill, zoom and custom, plus a cached constant array.
 */
package com.evdarix.ml451.v2.core.constants;

public enum DisplayMode {
    FIT,
    FILL,
    ZOOM,
    CUSTOM;

    public static class values {
        public static final DisplayMode[] VALUES = DisplayMode.values();

        private values() {
        }
    }
}
