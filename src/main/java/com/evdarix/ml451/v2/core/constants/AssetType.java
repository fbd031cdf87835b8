/*
 * Lists the kinds of asset, from reachability and account to reader parts, with values.VALUES
 * caching values() once.
 */
package com.evdarix.ml451.v2.core.constants;

public enum AssetType {
    REACHABILITY,
    ACTIVITY,
    ACCOUNT,
    CATALOG,
    CONSUMABLE,
    ISSUE,
    ISSUE_SUMMARY,
    LIBRARY,
    TERM,
    READER_ARTICLES,
    READER_BOXES,
    READER_BOXES_SLIDESHOW,
    READER_MATERIAL,
    READER,
    CUSTOM;

    public static class values {
        public static final AssetType[] VALUES = AssetType.values();

        private values() {
        }
    }
}
