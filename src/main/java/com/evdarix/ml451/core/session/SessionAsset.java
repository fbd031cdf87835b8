package com.evdarix.ml451.core.session;

import java.util.Map;

/**
 * SessionAsset.java
 * Model layer asset
 */
public class SessionAsset extends SessionAdapter {

    /**
     * Defines widget event data key when adapter triggers an event to widget
     * @return
     */
    @Override
    protected String getParamsKeyForEvent() {
        return "asset";
    }


    /**
     * <target> + "." + <key>
     * this key must be used for the session assets to define an asset as a new sub opbject of the session
     * - filterBar.types for example is the asset key to get types list for filter bar
     * @param key String key
     * @return prefixed key (<target>.<key>) used to access session content
     */
    public String getPrefixedKey(String key) {
        // Target "filterBar" with key "types" gives "filterBar.types". A null target gives
        // "null.types".
        return getTarget() + "." + key;
    }


    /**
     * params.target value
     * @return The current SessionAsset target
     */
    public String getTarget() {
        // Null before params are set, that is, before handleAction or interact.
        return (mParams instanceof Map<?,?>) ? (String)mParams.get("target") : null;
    }

}
