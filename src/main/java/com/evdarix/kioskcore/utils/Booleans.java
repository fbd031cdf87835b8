/*
 * Converts loosely typed values to and from boolean form. withBoolAsDecimal rebuilds nested maps
 * and lists with every Boolean replaced by BigDecimal ONE or ZERO. asBoolean treats any non-null
 * value as true except numeric zero and Boolean false.
 */
package com.evdarix.kioskcore.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Booleans {

    // Recursively replaces `true` and `false` with BigDecimal ONE or ZERO values
    public static Object withBoolAsDecimal(Object value) {
        if (value instanceof Boolean) {
            value = ((Boolean) value) ? BigDecimal.ONE : BigDecimal.ZERO;
        } else {
            if (value instanceof Map) {
                // Builds a new HashMap, so the input map is never modified; values that are
                // neither Boolean, Map nor List are kept as they are.
                Map<Object, Object> found = new HashMap<Object, Object>(((Map) value).size());
                for (Object key : ((Map) value).keySet()) {
                    found.put(key, Booleans.withBoolAsDecimal(((Map) value).get(key)));
                }
                value = found;
            } else if (value instanceof List) {
                List<Object> found = new ArrayList<>(((List) value).size());
                for (Object v : (List)value) {
                    found.add(Booleans.withBoolAsDecimal(v));
                }
                value = found;
            }
        }

        return value;
    }

    // Returns true if the passed value is considered true-like
    public static boolean asBoolean(Object value) {
        boolean ret = false;

        if (value != null) {
            if (value instanceof Number) {
                // Compared as float, so any non-zero number is true; a NaN value also compares
                // unequal to zero and is true.
                ret = !(((Number) value).floatValue() == 0.0);
            } else if (value instanceof Boolean) {
                ret = ( (Boolean)value ).booleanValue();
            } else {
                // Every other non-null object is true, including the strings "false", "0" and "".
                ret = true;
            }
        }

        return ret;
    }

}
