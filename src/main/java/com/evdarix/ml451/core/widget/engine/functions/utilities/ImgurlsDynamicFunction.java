/*
 * Extracts the src values of img tags from an HTML string and returns them as a list, caching each
 * list in the cache named "imgurl".
 */
package com.evdarix.ml451.core.widget.engine.functions.utilities;

import com.evdarix.ml451.core.additions.Cache;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunction;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ImgurlsDynamicFunction extends DynamicFunction {
	
	/**
	 * Group 1 is the text between the quotes after src=, so '<img class="a" src="x.png">' yields
	 * "x.png"; at least one character must come between "<img" and "src".
	 */
	private static final Pattern sRegex = Pattern.compile("<img(?:[^>]+)src=(?:'|\")(.*?)(?:'|\")");
	private Cache mCache = Cache.forName("imgurl");

	@Override
	public Object getValue(List<Object> arguments, InstructionsEngineEnvironment env, Map<String, Object> variables) {
		
		List<String> urls;
		
		if (arguments.size() != 0 && (arguments.get(0) instanceof String)) {
			String html = (String)arguments.get(0);
			
			// The whole document forms the cache key, so only identical documents share a
			// url list.
			String hash = html;
			
			if (mCache.get(hash) == null) {
				urls = new ArrayList<String>();
				
				Matcher match = sRegex.matcher(html);
				
				while (match.find()) {
				    String val =  match.group(1);
				    urls.add(val);
				}
				
				mCache.put(hash, urls);
				
			}
			else {
				urls = (List<String>) mCache.get(hash);
			}
		}
		else {
			// Missing or non-string input gives a fresh empty list, never null.
			urls = new ArrayList<String>();
		}

		return urls;
	}

}
