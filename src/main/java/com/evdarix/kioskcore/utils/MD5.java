package com.evdarix.kioskcore.utils;

/**
 * The kiosk core's name for foundation's MD5: encode(String) gives the same digest text.
 */
public class MD5 extends com.evdarix.foundation.MD5
{
}
