/*
 * Hosts script code in a WebView. initialize builds one HTML page whose head defines a bridge
 * object, inlines script queued so far and links each added file. onPageFinished then marks the
 * bridge ready, tells the listener and runs script queued during loading. executeJS and
 * callJSFunction post javascript: URLs through a Handler. Native functions are registered as
 * interface objects with matching script stubs, so they must be exposed before initialize. Console
 * output is remapped through a .lines file beside a .js source when one exists, then written to
 * the Android log.
 */
package com.evdarix.ml451.v2.core.javascript;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evdarix.ml451.core.additions.Files;
import net.arnx.jsonic.JSON;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WebViewJavascriptBridge extends WebView implements JavascriptBridge {

	public static final String TAG = "451/WebViewJavascriptBridge";
	public static final boolean DEBUG = true;


	private String mBaseURL = "file:///";
	/**
	 * Files are linked as script tags in the order they were added, and only files added before
	 * initialize are used.
	 */
	private List<File> mFilesToLoad = new ArrayList<File>();
	/**
	 * Holds script that arrives while the page is not ready: initialize inlines what is queued
	 * before it, and onPageFinished runs what was queued during loading.
	 */
	private List<String> mJSToLoad = new ArrayList<String>();
	private boolean mDidLoadCoffeeScriptCompiler = false;
	private boolean mInitialized = false;
	private boolean mInitializing = false;
	private JavascriptBridgeListener mListener = null;
	/**
	 * Line maps keyed by script URL without its .js suffix; an empty list is stored when no map
	 * could be read, so each source is looked up once.
	 */
	private HashMap<String, List<Number>> mLinesBySource = new HashMap<String, List<Number>>();
	/**
	 * Bound to the constructing thread's looper, so posted work runs on that thread.
	 */
	private Handler mHandler = new Handler();


	public WebViewJavascriptBridge(Context context, String baseURL) {
		super(context);
		if (baseURL != null) {
			mBaseURL = baseURL;
		}
		getSettings().setJavaScriptEnabled(true);
		getSettings().setDefaultTextEncodingName("utf-8");
		// Each setter is wrapped so that on platform versions lacking it the NoSuchMethodError is
		// swallowed and the remaining settings still apply.
		try {
			getSettings().setAllowUniversalAccessFromFileURLs(true);
		}
		catch (NoSuchMethodError e) {}
		try {
			getSettings().setAllowFileAccess(true);
		}
		catch (NoSuchMethodError e) {}
		try {
			getSettings().setAllowContentAccess(true);
		}
		catch (NoSuchMethodError e) {}
		try {
			getSettings().setAllowFileAccessFromFileURLs(true);
		}
		catch (NoSuchMethodError e) {}
		setWebChromeClient(new WebChromeClient() {

			@Override
			public boolean onConsoleMessage(android.webkit.ConsoleMessage consoleMessage) {
				android.webkit.ConsoleMessage.MessageLevel level = consoleMessage.messageLevel();
				String message = consoleMessage.message();
				String source = consoleMessage.sourceId();
				int line = consoleMessage.lineNumber();
				if (source != null && source.endsWith(".js")) {
					String originalSource = source.substring(0, source.length() - 3);
					List<Number> lines = mLinesBySource.get(originalSource);
					if (lines == null) {
						String linesSource = source.substring(0, source.length() - 3) + ".lines";
						InputStream linesStream = null;
						try {
							linesStream = Files.getStreamFromURL(linesSource);
							@SuppressWarnings("unchecked")
							Map<String, Object> linesData = (Map<String, Object>) JSON.decode(linesStream);
							if (linesData != null && linesData.get("lines") instanceof List) {
								lines = (List<Number>) linesData.get("lines");
							}
						}
						catch (Throwable e) {}
						finally {
							if (linesStream != null) {
								try {
									linesStream.close();
								}
								catch (IOException e) {}
							}
						}
						if (lines == null) {
							lines = Collections.emptyList();
						}
						mLinesBySource.put(originalSource, lines);
					}
					if (lines.size() > 0) {
						line = lines.get(line - 1).intValue();
						source = originalSource + ".coffee";
					}
				}
				if (source != null && source.startsWith(mBaseURL)) {
					source = source.substring(mBaseURL.length());
					if (source.startsWith("/")) {
						source = source.substring(1);
					}
				}
				// Script picks the log level with a prefix, so __W__oops is logged as a warning
				// reading oops; other __ prefixes are left as they are.
				if (message != null && message.startsWith("__")) {
					if (message.startsWith("__D__")) {
						level = android.webkit.ConsoleMessage.MessageLevel.DEBUG;
						message = message.substring(5);
					}
					else if (message.startsWith("__W__")) {
						level = android.webkit.ConsoleMessage.MessageLevel.WARNING;
						message = message.substring(5);
					}
					else if (message.startsWith("__E__")) {
						level = android.webkit.ConsoleMessage.MessageLevel.ERROR;
						message = message.substring(5);
					}
				}
				// Each level maps to the matching Log priority, TIP to verbose and anything else
				// to debug.
				switch (level) {
				case DEBUG:
					if (source != null) {
						Log.d(TAG, source + ":" + line + " " + message);
					}
					else {
						Log.d(TAG, message);
					}
					break;
				case ERROR:
					if (source != null) {
						Log.e(TAG, source + ":" + line + " " + message);
					}
					else {
						Log.e(TAG, message);
					}
					break;
				case LOG:
					if (source != null) {
						Log.i(TAG, source + ":" + line + " " + message);
					}
					else {
						Log.i(TAG, message);
					}
					break;
				case TIP:
					if (source != null) {
						Log.v(TAG, source + ":" + line + " " + message);
					}
					else {
						Log.v(TAG, message);
					}
					break;
				case WARNING:
					if (source != null) {
						Log.w(TAG, source + ":" + line + " " + message);
					}
					else {
						Log.w(TAG, message);
					}
					break;
				default:
					if (source != null) {
						Log.d(TAG, source + ":" + line + " " + message);
					}
					else {
						Log.d(TAG, message);
					}
					break;
				}
				// Returning true marks the message handled, so the WebView's default console
				// handling is skipped.
				return true;
			}

		});
		setWebViewClient(new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {
				if (mInitializing) {
					mInitializing = false;
					mInitialized = true;
					if (mListener != null) {
						mListener.onInitializeSuccess();
					}
					// The queue is copied and cleared first; with mInitialized now true, these
					// executeJS calls post the script instead of queuing it again.
					List<String> jsToLoad = new ArrayList<String>(mJSToLoad);
					mJSToLoad.clear();
					for (String js : jsToLoad) {
						executeJS(js);
					}
				}
			}

		});
	}


	@Override
	public void setListener(JavascriptBridgeListener listener) {
		mListener = listener;
	}


	@Override
	public void addFile(File file) {
		mFilesToLoad.add(file);
	}


	@Override
	public void initialize() {
		// Calls after loading has begun or finished are ignored.
		if (mInitialized || mInitializing) {
			return;
		}
		mInitializing = true;
		StringBuilder html = new StringBuilder();
		html.append("<!DOCTYPE html>\n");
		html.append("<html>\n");
		html.append("<head>\n");
		html.append("<meta charset=\"utf-8\" />\n");
		html.append("<script type=\"text/javascript\">\n");
		// bridge.local holds functions reached by callJSFunction, and bridge.native holds stubs
		// defined by exposeNativeFunction.
		html.append("this.bridge={};\n");
		html.append("this.bridge.local={};\n");
		html.append("this.bridge.native={};\n");
		// Queued script, including native function stubs, is inlined here so it runs before any
		// linked file.
		List<String> jsToLoad = new ArrayList<String>(mJSToLoad);
		mJSToLoad.clear();
		for (String js : jsToLoad) {
			html.append("\n");
			html.append(js);
			html.append("\n");
		}
		mJSToLoad.clear();
		html.append("</script>\n");
		for (File file : mFilesToLoad) {
			// The stream is opened only to check the file can be read; the script tag is added
			// even when it cannot.
			InputStream stream = Files.getStreamFromURL("file://" + file.getAbsolutePath());
			if (stream == null) {
				com.evdarix.ml451.v2.core.debug.Log.e(TAG, "The file " + file.getAbsolutePath() + " could not be opened.");
			}
			else {
				try {
					stream.close();
				}
				catch (IOException e) {}
			}
			// The first .coffee file adds the cs.js asset once ahead of it, and .coffee files are
			// tagged text/coffeescript.
			if (file.getAbsolutePath().endsWith(".coffee")) {
				if (!mDidLoadCoffeeScriptCompiler) {
					mDidLoadCoffeeScriptCompiler = true;
					stream = Files.getStreamFromURL("file:///android_asset/ml451/js/cs.js");
					if (stream == null) {
						com.evdarix.ml451.v2.core.debug.Log.e(TAG, "The file /android_asset/ml451/js/cs.js could not be opened.");
					}
					else {
						try {
							stream.close();
						}
						catch (IOException e) {}
					}
					html.append("<script type=\"text/javascript\" src=\"file:///android_asset/ml451/js/cs.js\"></script>\n");
				}
				html.append("<script type=\"text/coffeescript\" src=\"file://" + file.getAbsolutePath() + "\"></script>\n");
			}
			else {
				html.append("<script type=\"text/javascript\" src=\"file://" + file.getAbsolutePath() + "\"></script>\n");
			}
		}
		html.append("</head>\n");
		html.append("<body>\n");
		html.append("</body>\n");
		html.append("</html>");
		// The base URL gives the page its origin and resolves relative references.
		loadDataWithBaseURL(mBaseURL, html.toString(), "text/html", "utf-8", "");
	}


	@Override
	public void executeJS(final String js) {
		// Until onPageFinished, script is queued, including while the page is loading.
		if (!mInitialized) {
			mJSToLoad.add(js);
		}
		else {
			// Encoding a one-element list and stripping the brackets yields an escaped string
			// literal: a("x") becomes ["a(\"x\")"], then "a(\"x\")", which eval runs.
			List<Object> list = new ArrayList<Object>(1);
			list.add(js);
			String escapedString = JSON.encode(list);
			escapedString = escapedString.substring(1, escapedString.length() - 1);
			final String finalEscapedString = escapedString;
			// Posting makes loadUrl run on the handler's thread whichever thread calls executeJS.
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					loadUrl("javascript:eval(" + finalEscapedString + ");");
				}

			});
		}
	}


	@Override
	public void callJSFunction(final String name, Object... arguments) {
		List<Object> argumentsList = new ArrayList<Object>(arguments.length);
		for (Object arg : arguments) {
			argumentsList.add(arg);
		}
		// Arguments are JSON-encoded and the brackets stripped to form the argument list: name f
		// with 1 and "a" gives bridge.local.f(1,"a");, posted whether or not the bridge is
		// initialized.
		String js = JSON.encode(arguments);
		js = js.substring(1, js.length() - 1);
		final String finalJs = js;
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				loadUrl("javascript:bridge.local." + name + "(" + finalJs + ");");
			}

		});
	}


	private static class JSInterface {

		@JavascriptInterface
		public void run(String jsonArguments) {
			// To be implemented in subclasses.
		}

	}


	@Override
	public void exposeNativeFunction(final String name, final NativeFunction function) {
		// Interface objects are added before the page loads, so exposing a function after
		// initialize only logs an error.
		if (mInitialized || mInitializing) {
			com.evdarix.ml451.v2.core.debug.Log.e(TAG, "Native function has to be exposed before js bridge is initialized");
			return;
		}
		addJavascriptInterface(new JSInterface() {

			@Override
			@JavascriptInterface
			public void run(String jsonArguments) {
				// The stub passes its arguments as a JSON array string, decoded here; the function
				// then runs on the handler thread, not the thread the WebView calls in on, and
				// decoding errors are logged and the call dropped.
				try {
					@SuppressWarnings("unchecked")
					final
					Object[] arguments = ((List<Object>) JSON.decode(jsonArguments)).toArray();
					mHandler.post(new Runnable() {

						@Override
						public void run() {
							function.run(arguments);
						}

					});
				}
				catch (Throwable t) {
					com.evdarix.ml451.v2.core.debug.Log.e(TAG, "Error when calling js bridge's native function '" + name + "':", t);
				}
			}

		}, "ml_web_bridge_" + name);
		// Defines bridge.native.<name> as a stub forwarding its arguments to the interface object;
		// since the bridge is not yet initialized, this is queued and inlined into the page head.
		executeJS("bridge.native." + name + "=function(){ml_web_bridge_" + name + ".run(JSON.stringify([].slice.call(arguments)));};");
	}

}
