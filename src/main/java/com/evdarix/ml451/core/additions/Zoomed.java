/*
 * Holds a single static mutable flag, false until code sets it.
 */
package com.evdarix.ml451.core.additions;

public class Zoomed
{
	public static boolean isZoomed = false;
}
