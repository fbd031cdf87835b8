/*
 * Resolves a path argument to a URL string. Null stays null, and http, https and file URLs pass
 * through unchanged. Any other path is appended to the environment's directory path with
 * Uri.withAppendedPath.
 */
package com.evdarix.ml451.core.widget.engine.functions.utilities;

import android.net.Uri;

import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunction;

import java.util.List;
import java.util.Map;

public class URLDynamicFunction extends DynamicFunction {

	@Override
	public Object getValue(
			List<Object> pFunctionArguments,
			InstructionsEngineEnvironment pEnvironment,
			Map<String, Object> pVariables) {
		// Only the first argument is read; the list must not be empty, and that argument must be a
		// String or null.
		String thePath = (String)pFunctionArguments.get(0);
		String theURL;
		if(thePath == null) {
			theURL = null;
		}
		else if(!thePath.startsWith("http://") && !thePath.startsWith("https://") && !thePath.startsWith("file://")) {
			theURL = Uri.withAppendedPath(Uri.parse(pEnvironment.directoryPath), thePath).toString();
		}
		else {
			theURL = thePath;
		}
		return theURL;
	}

}
