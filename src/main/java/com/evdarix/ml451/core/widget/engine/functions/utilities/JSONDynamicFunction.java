/*
 * Turns its first argument into a decoded JSON value. Text starting with "{" is decoded directly.
 * An http, https or ftp URL is fetched through Files.getStreamFromURL, decoded and passed through
 * Booleans.withBoolAsDecimal.
 */
package com.evdarix.ml451.core.widget.engine.functions.utilities;

import com.evdarix.ml451.core.additions.Booleans;
import com.evdarix.ml451.core.additions.Files;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunction;
import org.apache.commons.lang.StringUtils;
import net.arnx.jsonic.JSON;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

public class JSONDynamicFunction extends DynamicFunction {

	@Override
	public Object getValue(List<Object> arguments, InstructionsEngineEnvironment env, Map<String, Object> variables) {
		Object result = null;
		
		String url = (String)arguments.get(0);

		if (url != null) {
			
			// Only objects count as inline JSON; text such as "[1,2]" or a plain path matches
			// neither branch and gives null.
			if (StringUtils.startsWith(url, "{")) {
				result = JSON.decode(url);
			}
			else if (StringUtils.startsWith(url, "http://") || StringUtils.startsWith(url, "https://") || StringUtils.startsWith(url, "ftp://")) {
				InputStream stream = null;
				try {
					stream = Files.getStreamFromURL(url);
					result = Booleans.withBoolAsDecimal(JSON.decode(stream));
				} catch (Throwable e) {
					e.printStackTrace();
				} finally {
					if (stream != null) {
						try {
							stream.close();
						} catch (IOException e) {}
					}
				}
			}
			
		}
		
		return result;
	}

}
