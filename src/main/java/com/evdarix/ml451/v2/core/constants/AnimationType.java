/*
 * Names fade animations and slides toward or away from each edge, with one cached array of all
 * constants.
 */
package com.evdarix.ml451.v2.core.constants;

public enum AnimationType {
    FADE_IN,
    FADE_OUT,
    SLIDE_TO_RIGHT,
    SLIDE_TO_LEFT,
    SLIDE_TO_TOP,
    SLIDE_TO_BOTTOM,
    SLIDE_FROM_RIGHT,
    SLIDE_FROM_LEFT,
    SLIDE_FROM_TOP,
    SLIDE_FROM_BOTTOM;

    public static class values {
        /**
         * values() returns a new array on each call; this one is shared by every caller, so
         * writing into it changes it for all.
         */
        public static final AnimationType[] VALUES = AnimationType.values();

        private values() {
        }
    }
}
