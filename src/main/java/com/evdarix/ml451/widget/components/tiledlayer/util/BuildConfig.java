package com.evdarix.ml451.widget.components.tiledlayer.util;

/**
 * Helper class indicating if the project is in debug.
 */
public final class BuildConfig {
    public final static boolean DEBUG = true;
}
