/*
 * Static pass-throughs, each sending the tag and message unchanged to the android.util.Log method
 * of the same name.
 */
package com.evdarix.ml451.v2.core.debug;

/**
 * The v2 runtime's log, written to android.util.Log under the caller's tag.
 */
public class Log
{
    public static void v(String tag, String message)
    {
        android.util.Log.v(tag, message);
    }

    public static void d(String tag, String message)
    {
        android.util.Log.d(tag, message);
    }

    public static void i(String tag, String message)
    {
        android.util.Log.i(tag, message);
    }

    public static void e(String tag, String message)
    {
        android.util.Log.e(tag, message);
    }

    /**
     * The throwable's stack trace is logged with the message.
     */
    public static void e(String tag, String message, Throwable error)
    {
        android.util.Log.e(tag, message, error);
    }
}
