/*
 * Builds string-keyed maps from alternating key/value arguments and looks up the first key present
 * among several candidates.
 */
package com.evdarix.kioskcore.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Maps {

    public static Map<String, Object> asMap(Object... args) {
        int len = args.length;
        Map<String, Object> ret = new HashMap<String, Object>(len / 2);

        // Pairs arguments two at a time; a trailing odd argument is ignored, so ("a", 1, "b")
        // gives {a=1}. A non-String key throws ClassCastException, and a repeated key keeps its
        // last value.
        for (int i = 0; i < len - 1; i = i + 2) {
            String key = (String) args[i];
            Object value = args[i + 1];
            ret.put(key, value);
        }

        return ret;
    }

    public static Map<String, Object> asMap(int start, Object... args) {
        int len = args.length;

        // Drops the first start arguments before pairing; a start larger than the argument count
        // makes the capacity negative and throws.
        ArrayList<Object> otherArgs = new ArrayList<Object>(len - start);
        for (int i = start; i < len; i++) {
            otherArgs.add(args[i]);
        }

        return asMap(otherArgs.toArray());
    }

    public static Object getObjectForFirstKey(Map<String, Object> data, String... keys) {
        Object ret = null;

        int count = keys.length;
        for (int i = 0; i < count; i++) {
            // Stops at the first key present even when its value is null, so later keys are not
            // tried.
            if (data.containsKey(keys[i])) {
                ret = data.get(keys[i]);
                break;
            }
        }

        return ret;
    }

}
