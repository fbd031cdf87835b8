package com.evdarix.ml451.core.widget.base;

import com.evdarix.ml451.core.additions.KeyPath;
import com.evdarix.ml451.core.additions.Maps;
import net.arnx.jsonic.JSON;

import java.util.HashMap;
import java.util.Map;

/**
 * Class WidgetConfig.
 *
 *
 */
public class WidgetConfig {
	
	private static WidgetConfig sConfig = null;
	
	/**
	 * Method getValueForKey.
	 * @param key String
	 * @return Object
	 */
	public Object getValueForKey(String key) {
		return KeyPath.get(mData, key);
	}
	
	private Map<String,Object> mData;
	
	/**
	 * Method appendData.
	 * @param data Map<String,Object>
	 */
	public void appendData(Map<String,Object> data) {
		// Each call merges into the existing data rather than replacing it.
		mData = Maps.getMergedMap(mData, data);
	}
	
	/**
	 * Method appendData.
	 * @param dataSource WidgetLayoutDataSource
	 */
	public void appendData(WidgetLayoutDataSource dataSource) {
		// Reads the "config" file with the data source's extension; when there is none nothing
		// changes.
		String data = WidgetLayoutDataSource.getData(dataSource.getDirectoryPath(), "config", dataSource.getExtension(), null);
		if (data != null) {
			appendData((Map<String,Object>)JSON.decode(data));
		}
	}
	
	/**
	 * Method config.
	 * @return WidgetConfig
	 */
	public static WidgetConfig config() {
		// The shared instance is created on first use with an empty map, so lookups never see a
		// null mData.
		if (sConfig == null) {
			sConfig = new WidgetConfig();
			sConfig.mData = new HashMap<String,Object>();
		}
		return sConfig;
	}
	
	/**
	 * Method get.
	 * @param key String
	 * @return Object
	 */
	public static Object get(String key) {
		return config().getValueForKey(key);
	}
	
	/**
	 * Method get.
	 * @param key String
	 * @param defaultValue Object
	 * @return Object
	 */
	public static Object get(String key, Object defaultValue) {
		Object value = config().getValueForKey(key);
		// A stored null is treated like a missing key and yields defaultValue.
		if (value != null) {
			return value;
		}
		return defaultValue;
	}
}
