/*
 * Lists the kinds of object, with values.VALUES holding one shared array of them.
 */
package com.evdarix.ml451.v2.core.constants;

public enum ObjectType {
    WIDGET,
    ASSET,
    ACTION,
    APPLICATION,
    CUSTOM;

    public static class values {
        public static final ObjectType[] VALUES = ObjectType.values();

        private values() {
        }
    }
}
