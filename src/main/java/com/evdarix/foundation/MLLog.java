/*
 * Wraps android.util.Log with the same level methods, with and without a Throwable; each forwards
 * only when DEBUG is true. DEBUG is a constant false, so every call does nothing, though callers
 * still build their message strings before calling.
 */
package com.evdarix.foundation;

import android.util.Log;

public class MLLog
{
    /**
     * Set to true to send these messages to logcat.
     */
    private static final boolean DEBUG = false;

	public static void v(String tag, String msg)
	{
        if(DEBUG) {
            Log.v(tag, msg);
        }
	}
	
	public static void d(String tag, String msg)
	{
        if(DEBUG) {
            Log.d(tag, msg);
        }
	}

	public static void i(String tag, String msg)
	{
        if(DEBUG) {
            Log.i(tag, msg);
        }
	}
	
	public static void w(String tag, String msg)
	{
        if(DEBUG) {
            Log.w(tag, msg);
        }
	}

	public static void e(String tag, String msg)
	{
        if(DEBUG) {
            Log.e(tag, msg);
        }
	}
	public static void v(String tag, String msg, Throwable e)
	{
        if(DEBUG) {
            Log.v(tag, msg, e);
        }
	}

	public static void d(String tag, String msg, Throwable e)
	{
        if(DEBUG) {
            Log.d(tag, msg, e);
        }
	}

	public static void i(String tag, String msg, Throwable e)
	{
        if(DEBUG) {
            Log.i(tag, msg, e);
        }
	}

	public static void w(String tag, String msg, Throwable e)
	{
        if(DEBUG) {
            Log.w(tag, msg, e);
        }
	}

	public static void e(String tag, String msg, Throwable e)
	{
        if(DEBUG) {
            Log.e(tag, msg, e);
        }
	}
}
