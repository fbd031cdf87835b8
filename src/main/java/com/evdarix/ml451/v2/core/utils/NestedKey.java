/*
 * Parses a key in which angle-bracketed parts are keys of their own, then resolves it by looking
 * up the inner keys first and splicing their values into the outer key text before looking up the
 * result. The constructor parses once into a list of plain text runs and nested NestedKey objects,
 * and getValueFromProvider walks that list recursively against a caller-supplied provider.
 */
package com.evdarix.ml451.v2.core.utils;

import java.util.ArrayList;
import java.util.List;

public class NestedKey {

    private final List<Object> mComponents;

    public NestedKey(String subString) {
        mComponents = getComponentsFromKey(subString);
    }

    /**
     * For "a.<b>.c" the components are "a.", NestedKey("b") and ".c". Text outside brackets
     * accumulates in numCharsBefore and is flushed as one string at each '<' and at the end.
     */
    private List<Object> getComponentsFromKey(String subString) {

        List<Object> components = new ArrayList<>();

        int i = 0;
        int len = subString.length();
        int numCharsBefore = 0;

        while (i < len) {

            char c = subString.charAt(i);
            if (c == '<') {

                // there are chars before : put them in a single component
                if (numCharsBefore != 0) {
                    components.add(subString.substring(i - numCharsBefore, i));
                    numCharsBefore = 0;
                }

                i++;
                int startIndex = i;
                int numCharsInside = 0;
                int numStillToFind = 1; // In case they nest, like <abc<cde>xyz>

                // Scans until the bracket depth returns to zero or the string ends; numCharsInside
                // counts the closing '>' too.
                while (numStillToFind > 0 && i < len) {

                    c = subString.charAt(i);

                    if (c == '>') {
                        numStillToFind--;
                    } else if (c == '<') {
                        numStillToFind++;
                    }

                    i++;
                    numCharsInside++;

                }

                // The final '>' is dropped, so "<abc<cde>xyz>" yields the inner text
                // "abc<cde>xyz", which is parsed again as a nested key.
                if (numStillToFind == 0) { // Balanced
                    components.add(getSingleComponentFromString(subString.substring(startIndex, startIndex + numCharsInside - 1)));
                } else {
                    // With no matching '>', the rest is kept as literal text including its '<':
                    // "a<b" gives "a" and "<b".
                    components.add(subString.substring(startIndex - 1, startIndex + numCharsInside));
                }

            } else {
                numCharsBefore++;
                i++;
            }

        }

        if (numCharsBefore != 0) {
            components.add(subString.substring(i - numCharsBefore, i));
        }

        return components;

    }

    private Object getSingleComponentFromString(String string) {
        // The inner text is a key of its own, looked up through the provider.
        return new NestedKey(string);
    }

    /**
     * For "a.<b>.c", if the provider returns "x" for "b", the final lookup is
     * provider.get("a.x.c").
     */
    public Object getValueFromProvider(NestedKeySubValueProvider subValueProvider) {

        StringBuilder finalKey = new StringBuilder();

        for (Object item : mComponents) {

            if (item instanceof NestedKey) {
                // A null inner value turns into the text "null", because StringBuilder appends a
                // null String that way.
                finalKey.append(asString(((NestedKey) item).getValueFromProvider(subValueProvider)));
            } else {
                finalKey.append(asString(item));
            }

        }

        return subValueProvider.get(finalKey.toString());

    }

    public interface NestedKeySubValueProvider {
        Object get(String subString);
    }

    private static String asString(Object o) {
        if (o == null) {
            return null;
        }
        if (o instanceof String) {
            return (String) o;
        }
        return String.valueOf(o);
    }

}
