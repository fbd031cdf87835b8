/*
 * Loads an XML document from a path or URL and returns it as nested maps built by XML2Map, passed
 * through Booleans.withBoolAsDecimal. A relative path is joined to the environment's directory
 * with "/". A null path, or any failure while opening or parsing, yields null.
 */
package com.evdarix.ml451.core.widget.engine.functions.utilities;

import com.evdarix.ml451.core.additions.Booleans;
import com.evdarix.ml451.core.additions.Files;
import com.evdarix.ml451.core.additions.XML2Map;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunction;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

public class XMLDynamicFunction extends DynamicFunction {

	@Override
	public Object getValue(
			List<Object> functionArguments,
			InstructionsEngineEnvironment environment,
			Map<String, Object> variables) {
		String thePath = (String)functionArguments.get(0);
		Object theXML = null;
		if(thePath != null) {
			if(!thePath.startsWith("http://") && !thePath.startsWith("https://") && !thePath.startsWith("file://")) {
				thePath = environment.directoryPath + "/" + thePath;
			}
			// try-with-resources closes the stream even when parsing throws. Catching Throwable
			// means that errors also end in a printed stack trace and a null result.
			try(InputStream theStream = Files.getStreamFromURL(thePath)) {
				theXML = Booleans.withBoolAsDecimal(XML2Map.getDictionaryForXMLStream(theStream));
			}
			catch(Throwable e) {
				e.printStackTrace();
			}
		}
		return theXML;
	}

}
