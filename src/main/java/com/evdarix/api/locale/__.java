package com.evdarix.api.locale;

import java.util.Locale;

/**
 * Translates an English key into the default locale's language (French or Spanish),
 * or returns it unchanged.
 */
public class __ {
	
	/**
	 * French is tested first. For any other language the key is returned unchanged, with no table
	 * lookup.
	 */
	public static String get(String value) {
		String s = value;
    	
		if (Locale.getDefault().getLanguage().equals("fr")) {
			s =  FR.get(value);
			
    	} else if (Locale.getDefault().getISO3Language().equals("esp") || Locale.getDefault().getISO3Language().equals("spa")) {
    		s = ES.get(value);
    	}
		
		return s;
	}
	
}
