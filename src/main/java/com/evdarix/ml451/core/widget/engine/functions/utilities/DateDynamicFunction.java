/*
 * Formats a date given as a string or as epoch milliseconds with the java.text.DateFormat style
 * named "short", "medium", "long" or "full", and can add a time part. Each string result,
 * including the empty string for missing or unsupported input, is also stored in the cache named
 * "date" under the argument list's string form.
 */
package com.evdarix.ml451.core.widget.engine.functions.utilities;

import com.evdarix.ml451.core.additions.Cache;
import com.evdarix.ml451.core.additions.Dates;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunction;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class DateDynamicFunction extends DynamicFunction {
	
	/**
	 * Keys are the argument list's string form, for example "[0, short]".
	 */
	private Cache mCache = Cache.forName("date");

	@Override
	public Object getValue(List<Object> arguments, InstructionsEngineEnvironment env, Map<String, Object> variables) {
		int len = arguments.size();

		Object result;
		if (len >= 1 && arguments.get(0) != null) {

			Object roughDate = arguments.get(0);
			Date date = null;
			if (roughDate != null) {
				// Strings are parsed by Dates.asDate, and numbers are read as milliseconds since
				// the epoch, so 0 is the epoch instant.
				if (roughDate instanceof String) {
					date = Dates.asDate((String)roughDate);
				}
				else if (roughDate instanceof Number) {
					date = new Date(((Number)roughDate).longValue());
				}
				else {
					// Any other type, such as a Map, yields the empty string at once.
					mCache.put("" + arguments, "");
					return "";
				}
			}
			
			String dateStyle;
			// 2 equals DateFormat.MEDIUM, so an unknown style name falls back to medium; with one
			// argument the style is "medium" anyway.
			int formatterStyle = 2;
			if (len >= 2) {
				dateStyle = (String) arguments.get(1);
			} else {
				dateStyle = "medium";
			}
			
			if (dateStyle.equals("short")) {
				formatterStyle = DateFormat.SHORT;
			}
			else if (dateStyle.equals("medium")) {
				formatterStyle = DateFormat.MEDIUM;
			}
			else if (dateStyle.equals("long")) {
				formatterStyle = DateFormat.LONG;
			}
			else if (dateStyle.equals("full")) {
				formatterStyle = DateFormat.FULL;
			}
			
			
			DateFormat formatter = DateFormat.getDateInstance(formatterStyle);
			
			// The third argument adds the time in its style; an unknown name takes the date style.
			if (len >= 3) {
				// The date style is kept here because formatterStyle is reused for the time style.
				int dateFormatterStyle = formatterStyle;
				String timeStyle = (String)arguments.get(2);
				
				if (timeStyle.equals("short")) {
					formatterStyle = DateFormat.SHORT;
				}
				else if (timeStyle.equals("medium")) {
					formatterStyle = DateFormat.MEDIUM;
				}
				else if (timeStyle.equals("long")) {
					formatterStyle = DateFormat.LONG;
				}
				else if (timeStyle.equals("full")) {
					formatterStyle = DateFormat.FULL;
				}
				
				formatter = DateFormat.getDateTimeInstance(dateFormatterStyle, formatterStyle);
			}
			
			boolean relative = false;
			if (len >= 4 && arguments.get(3) != null && arguments.get(3) instanceof Map) {
				Map<String, Object> options = (Map<String, Object>)arguments.get(3);
				
				if (options.get("relative") != null) {
					if (options.get("relative") instanceof Boolean) {
						relative = (Boolean)options.get("relative");
					}
				}
			}
			
			// If formatting throws, the raw first argument is returned unformatted and is not
			// cached.
			try {
				result = formatter.format(date);
				mCache.put("" + arguments, result);
			}
			catch (Throwable e) {
				result = arguments.get(0);
			}
			
		}
		else {
			// A missing or null first argument gives "" and is cached like any other result.
			mCache.put("" + arguments, "");
			result  = "";
		}
		
		return result;
	}

}
