/*
 * Shared log tag and debug switch; false silences guarded logging.
 */
package com.evdarix.plugin.androidmarket;

public class StandaloneApp {

	public static final String TAG="MLKC";
	public static final Boolean DEBUG=false;
	
}
