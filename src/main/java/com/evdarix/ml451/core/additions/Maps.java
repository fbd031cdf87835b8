/*
 * Static helpers that build String-keyed maps from flat key/value argument lists, look up the
 * first present key, and deep-merge two maps.
 */
package com.evdarix.ml451.core.additions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Map helpers
 *
 */

public class Maps {

	///////////////////////
	// ASMap
	///////////////////////

	public static Map<String, Object> asMap(Object... iKeysAndObjects) {
		int len = iKeysAndObjects.length;
		Map<String, Object> map = new HashMap<String, Object>(len / 2);
		// Reads pairs two at a time and drops an odd trailing element, so ("a", 1, "b") gives
		// {a=1}. A key that isn't a String throws ClassCastException.
		for(int i=0; i<len - 1; i+=2) { // String + Object
			map.put((String) iKeysAndObjects[i], iKeysAndObjects[i + 1]);
		}
		return map;
	}

	/**
	 * Skips the first iFrom arguments and pairs the rest, so asMap(1, x, "a", 1) gives {a=1}.
	 */
	public static Map<String, Object> asMap(int iFrom, Object... iKeysAndObjects) {
		int len = iKeysAndObjects.length;
		List<Object> objects = new ArrayList<Object>(len - iFrom);
		for(int i=iFrom; i<len; i+=1) {
			objects.add(iKeysAndObjects[i]);
		}
		return Maps.asMap(objects.toArray());
	}

	public static Object getObjectForFirstKey(Map<String, Object> iMap, String... iKeys) {
		int len = iKeys.length;
		for(int i=0; i<len; i++) {
			// Uses containsKey, so a key mapped to null stops the search and returns null.
			if(iMap.containsKey(iKeys[i])) return iMap.get(iKeys[i]);
		}
		return null;
	}

	///////////////////////
	// Map merging
	///////////////////////

	public static Map<String, Object> getMergedMap(Map<String, Object> iPriorityMap, Map<String, Object> iOtherMap) {
		// Starts from a copy of iPriorityMap. Each value from iOtherMap replaces the copy's value,
		// null included, unless both values are maps, which are merged recursively. Example: {a=1,
		// m={x=1}} with {a=2, m={y=2}} gives {a=2, m={x=1, y=2}}.
		Map<String, Object> result = new HashMap<String, Object>(iPriorityMap);
		Set<String> keys = iOtherMap.keySet();
		for(String key : keys) {
			Object obj = iOtherMap.get(key);
			Object obj2 = iPriorityMap.get(key);
			if(obj2 != null) {
				if(obj instanceof Map && obj2 instanceof Map) {
					Map<String, Object> newVal = Maps.getMergedMap((Map<String, Object>) obj2, (Map<String, Object>) obj);
					result.put(key, newVal);
				} else {
					result.put(key, obj);
				}
			} else {
				result.put(key, obj);
			}
		}
		return result;
	}
}
