/*
 * Lists the kinds of action; the nested values holder keeps one array built by values() for
 * repeated lookups.
 */
package com.evdarix.ml451.v2.core.constants;

public enum ActionType {
    PUSH_ACTIVITY,
    PUSH_MODAL,
    HTTP,
    PROMPT,
    ALERT,
    OPEN,
    REQUEST_ISSUE,
    REMOVE_ISSUE,
    AUTHENTICATE,
    CUSTOM;

    public static class values {
        public static final ActionType[] VALUES = ActionType.values();

        private values() {
        }
    }
}
