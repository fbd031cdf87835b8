/*
 * Treats values loosely as booleans: one helper rewrites Boolean values as BigDecimal 1 or 0
 * through nested maps and lists, and the other reads any object as true or false.
 */
package com.evdarix.ml451.core.additions;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Booleans {
	public static Object withBoolAsDecimal(Object obj) {
		Object result;
		// Builds new maps and lists rather than changing the input: {a: true, b: [false, 2]}
		// becomes {a: 1, b: [0, 2]}.
		if (obj instanceof Boolean) {
			boolean boolValue = ((Boolean) obj).booleanValue();
			result = (boolValue ? BigDecimal.ONE : BigDecimal.ZERO);
		} else if (obj instanceof Map) {
			result = new HashMap<>(((Map) obj).size());
			for (Object key: ((Map) obj).keySet()) {
				((Map) result).put(key, withBoolAsDecimal(((Map) obj).get(key)));
			}
		} else if (obj instanceof List) {
			//noinspection unchecked
			result = new ArrayList<>(((List) obj).size());
			for (Object subvalue: (List) obj) {
				((List) result).add(withBoolAsDecimal(subvalue));
			}
		} else {
			result = obj;
		}
		
		return result;
	}
	
	public static boolean asBoolean(Object value) {
		boolean result;
		if (value == null) {
			result = false;
		} else if (value instanceof Number) {
			// Compared as a float, so NaN counts as true and a BigDecimal too small for a float,
			// such as 1E-50, becomes 0 and counts as false.
			result = ((Number)value).floatValue() != 0;
		} else if (value instanceof Boolean) {
			result = ((Boolean)value).booleanValue();
		} else {
			result = true;
		}
		
		return result;
	}
}
