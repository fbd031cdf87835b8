/*
 * Stand-in for the Base64 encoder of Google's billing sample: standard Base64 with padding and
 * no line breaks, handed on to java.util.Base64.
 */
package com.evdarix.kioskcore.api.googleplay;

public class Base64 {

    public static String encode(byte[] source) {
        return java.util.Base64.getEncoder().encodeToString(source);
    }
}
