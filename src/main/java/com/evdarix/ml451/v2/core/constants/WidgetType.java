/*
 * Lists the kinds of widget, from plain views to lists, pagers and inputs, with a cached array.
 */
package com.evdarix.ml451.v2.core.constants;

public enum WidgetType {
    EMPTY,
    IMAGE,
    RICH_IMAGE,
    ZONES,
    TEXT,
    LIST_VERTICAL,
    LIST_HORIZONTAL,
    GRID_VERTICAL,
    ACTIVITY_INDICATOR,
    PAGER_HORIZONTAL,
    LINEAR_VERTICAL,
    LINEAR_HORIZONTAL,
    COVERFLOW,
    WEB,
    TEXTFIELD,
    SELECT,
    DRAWER,
    CUSTOM;

    public static class values {
        /**
         * Index i of this array is the constant with ordinal i, so reordering the constants
         * changes each index.
         */
        public static final WidgetType[] VALUES = WidgetType.values();

        private values() {
        }
    }
}
