/*
 * Converts between Date values and ISO-like text. asDate picks one commons-lang parse pattern from
 * the string's length alone. toString writes the longest of those patterns, so its output parses
 * back through the branch for lengths above 19.
 */
package com.evdarix.ml451.core.additions;

import org.apache.commons.lang.time.DateUtils;

import java.text.ParseException;
import java.util.Date;

public class Dates {
    public static Date asDate(String value) {
        Date date = null;

        if (value != null) {

            try {
                final int length = value.length();

                // Lengths other than 10, 16, 19 or above 19, such as 12, return null without
                // parsing. A failed parse also returns null, after printing the stack trace.
                if (length == 10) {
                    date = DateUtils.parseDate(value, new String[] { "yyyy'-'MM'-'dd" });
                } else if (length == 16) {
                    date = DateUtils.parseDate(value, new String[] { "yyyy'-'MM'-'dd'T'HH':'mm" });
                } else if (length == 19) {
                    date = DateUtils.parseDate(value, new String[] { "yyyy'-'MM'-'dd'T'HH':'mm':'ss" });
                } else if (length > 19) {
                    date = DateUtils.parseDate(value, new String[] { "yyyy'-'MM'-'dd'T'HH':'mm':'ss' 'Z" });
                }

            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return date;
    }

    /**
     * Month and day get a leading zero (3 becomes "03"), so a four-digit year yields the ten
     * characters the first branch needs; a shorter year misses it and gives null.
     */
    public static Date asDate(int year, int month, int day) {
        return asDate(year + "-"
                + ((month < 10) ? "0" + month : month) + "-"
                + ((day < 10) ? "0" + day : day));
    }

    public static String toString(Date date) {
        return toString(date, "yyyy'-'MM'-'dd'T'HH':'mm':'ss' 'Z");
    }

    public static String toString(Date date, String format) {
        return org.apache.http.impl.cookie.DateUtils.formatDate(date, format);
    }
}
