/*
 * Holds one lazily created map of configuration values that is seeded with device traits, grown by
 * merging maps or JSON files, and read by key path through KeyPath. config() builds the instance
 * on first use, and the static get methods read through it.
 */
package com.evdarix.ml451.v2.core.utils;

import com.evdarix.ml451.core.additions.DeviceInfo;
import com.evdarix.ml451.core.additions.KeyPath;
import com.evdarix.ml451.core.additions.Maps;
import com.evdarix.ml451.core.widget.base.WidgetLayoutDataSource;
import net.arnx.jsonic.JSON;

import java.util.HashMap;
import java.util.Map;

public class Config {

    private static Config sConfig = null;

    private Map<String, Object> mData;

    public Object getValueForKey(String key) {
        return KeyPath.get(mData, key);
    }

    public void appendData(Map<String, Object> data) {
        // The merged result from Maps.getMergedMap replaces mData.
        mData = Maps.getMergedMap(mData, data);
    }

    public Map<String, Object> getData() {
        return mData;
    }

    /**
     * The URL is split at its last '/' and last '.': "conf/app/settings.json" gives path
     * "conf/app", name "settings" and extension "json". A URL without a '/', or a last segment
     * without a '.', makes substring throw.
     */
    public void appendData(String url) {
        String name = url.substring(url.lastIndexOf('/') + 1);
        String extension = name.substring(name.lastIndexOf('.') + 1);
        String path = url.substring(0, url.lastIndexOf('/'));
        name = name.substring(0, name.lastIndexOf('.'));
        String data = WidgetLayoutDataSource.getData(path, name, extension, null);
        if (data != null) {
            // The decoded JSON is cast to a map, so the file's top level must be an object.
            appendData((Map<String, Object>) JSON.decode(data));
        }
    }

    public void appendEnvironmentData() {

        // Each call replaces the whole "device" entry.
        mData.put("device", Maps.asMap(
                "phone",    DeviceInfo.isPhone(),
                "tablet",   DeviceInfo.isTablet(),
                "retina",   DeviceInfo.isRetina(),
                "id",       DeviceInfo.getUniqueIdentifier()
        ));

    }

    public static Config config() {

        if (sConfig == null) {

            sConfig = new Config();
            sConfig.mData = new HashMap<>();

            sConfig.appendEnvironmentData();

        }
        
        return sConfig;

    }

    public static Object get(String key) {
        return config().getValueForKey(key);
    }

    public static Object get(String key, Object defaultValue) {
        Object value = config().getValueForKey(key);
        // A stored null and a missing key both return defaultValue.
        return value != null ? value : defaultValue;
    }

}
