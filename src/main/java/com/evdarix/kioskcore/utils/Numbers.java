/*
 * Converts loosely typed values to float or int. Strings ending in "%" are read as percentages,
 * null becomes 0, and other objects are parsed from their toString form.
 */
package com.evdarix.kioskcore.utils;

public class Numbers {
    // Return a float from an object
    public static float asFloat(Object value, float base) {
        float ret = 0.0f;
        if (value == null) {
        } else if (value instanceof String) {
            if (((String)value).endsWith("%")) {
                // The percentage is taken of base: "50%" with base 200 gives 50 × 200 × 0.01 =
                // 100.
                ret = Float.valueOf(((String)value).substring(0, ((String)value).length() - 1)) * base * 0.01f;
            } else {
                ret = Float.valueOf((String)value);
            }
        } else if (value instanceof Number) {
            ret = ((Number)value).floatValue();
        } else {
            // Parsed from toString; text that is not a number throws NumberFormatException.
            ret = Float.valueOf(value.toString());
        }
        return ret;
    }

    public static float asFloat(Object value) {
        float ret = 0.0f;
        if (value == null) {
        } else if (value instanceof String) {
            if (((String)value).endsWith("%")) {
                // Without a base, a percentage becomes a fraction: "50%" gives 0.5.
                ret = Float.valueOf(((String)value).substring(0, ((String)value).length() - 1)) * 0.01f;
            } else {
                ret = Float.valueOf((String)value);
            }
        } else if (value instanceof Number) {
            ret = ((Number)value).floatValue();
        } else {
            ret = Float.valueOf(value.toString());
        }
        return ret;
    }

    // Return an int from an object
    public static int asInt(Object value) {
        if (value instanceof Number) {
            // Goes through double, so int values above float precision such as 16777217 stay
            // exact; the cast truncates toward zero.
            return (int)((Number)value).doubleValue();
        } else if (value instanceof String && !((String)value).endsWith("%")) {
            // Plain numeric text is parsed as double and truncated: "3.9" gives 3.
            return (int)Double.parseDouble((String)value);
        }
        // Handles null (0), percentage strings ("250%" gives 2.5, then 2) and other objects parsed
        // from their text.
        return (int)Numbers.asFloat(value);
    }
}
