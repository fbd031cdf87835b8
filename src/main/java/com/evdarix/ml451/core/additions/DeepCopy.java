/*
 * Copies nested lists and maps recursively into fresh ArrayList and HashMap instances. Every other
 * value, map keys included, is returned as the same reference, and map iteration order is not
 * kept.
 */
package com.evdarix.ml451.core.additions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeepCopy {
    @SuppressWarnings("unchecked")
    public static Object of(Object object) {
        Object copy = object;
        if (object instanceof List) {
            copy = new ArrayList<Object>();
            for (Object o : (List) object) {
                ((List) copy).add(of(o));
            }
        } else if (object instanceof Map) {
            copy = new HashMap<Object, Object>();
            for (Object key : ((Map) object).keySet()) {
                ((Map) copy).put(key, of(((Map) object).get(key)));
            }
        }
        return copy;
    }
}
