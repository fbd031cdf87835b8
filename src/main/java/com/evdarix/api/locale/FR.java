/*
 * Lazily built English-to-French lookup table: the first get or set loads built-in day, month and
 * word entries, get returns the key unchanged when it has no entry, and set adds or replaces
 * entries once defaults exist.
 */
package com.evdarix.api.locale;

import java.util.HashMap;

public class FR {
	
	/**
	 * Single shared table; set creates it and initValues fills it on first use.
	 */
	private static HashMap<String, String> sValues = null;
	private static boolean sInit = false;
	
	public static String get(String value) {
		
		String s = null;
		
		if (sValues == null || sValues.isEmpty()) {
			initValues();
		}
		if (sValues.containsKey(value)) {
			s = sValues.get(value);
		} else {
			s = value;
		}
		
		return s;
	}
	
	public static void set(String key, String value) {
		
		if (sValues == null) {
			sValues = new HashMap<String, String>();
		}
		// Defaults go in before this put, so a value passed for an existing default key, e.g.
		// "June", replaces the default and stays.
		if (!sInit) {
			initValues();
		}
		
		sValues.put(key, value);
	}
	
	
	synchronized public static void initValues() {
		if (!sInit) {
			// Set first so the nested set calls see sInit true and do not call initValues again.
			sInit = true;
			
			set("Monday", "lundi");
			set("Tuesday", "mardi");
			set("Wednesday", "mercredi");
			set("Thursday", "jeudi");
			set("Friday", "vendredi");
			set("Saturday", "samedi");
			set("Sunday", "dimanche");

			set("January", "janvier");
			set("February", "février");
			set("March", "mars");
			set("April", "avril");
			set("May", "mai");
			set("June", "juin");
			set("July", "juillet");
			set("August", "août");
			set("September", "septembre");
			set("October", "octobre");
			set("November", "novembre");
			set("December", "décembre");
			
			set("1st", "1er");
			set("number", "numéro");
		}
	}

}
