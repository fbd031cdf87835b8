/*
 * Declares a script bridge: callers set a listener, add script files and expose native functions
 * before initialize, then run script text or call script functions by name.
 */
package com.evdarix.ml451.v2.core.javascript;

import java.io.File;

public interface JavascriptBridge {

	public interface JavascriptBridgeListener {

		void onInitializeSuccess();

		void onInitializeFailure();

	}


	public interface NativeFunction {

		void run(Object[] arguments);

	}


	void setListener(JavascriptBridgeListener listener);


	void addFile(File javascriptFile);


	void initialize();


	void executeJS(String js);


	void callJSFunction(String functionName, Object ... arguments);


	void exposeNativeFunction(String functionName, NativeFunction function);

}
