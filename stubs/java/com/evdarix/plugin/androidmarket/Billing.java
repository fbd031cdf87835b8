/*
 * Stand-in for the constants of Google's older Market billing sample: the response codes of a
 * billing request.
 */
package com.evdarix.plugin.androidmarket;

public class Billing {

    public enum ResponseCode {
        RESULT_OK, RESULT_USER_CANCELED
    }
}
