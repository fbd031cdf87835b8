/*
 * Lists filter kinds by orientation, device, class, ratio or custom, with a cached constant array.
 */
package com.evdarix.ml451.v2.core.constants;

public enum FilterType {
    PORTRAIT,
    LANDSCAPE,
    VERTICAL,
    HORIZONTAL,
    PHONE,
    TABLET,
    CLASS,
    NOT_CLASS,
    RATIO,
    CUSTOM;

    public static class values {
        public static final FilterType[] VALUES = FilterType.values();

        private values() {
        }
    }
}
