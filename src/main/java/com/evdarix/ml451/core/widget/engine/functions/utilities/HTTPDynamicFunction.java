/*
 * Starts an HTTP request from the arguments (method, URL, optional params map, optional target or
 * callback) and returns null at once. The request is wrapped in a Runnable given to
 * TaskManager.main() and is carried out by HttpAsyncTaskWithCallback. Its outcome reaches the
 * script only through the operationCallback. On success the body goes to the callback and to the
 * session entry named by the target. On failure an error map goes to that entry.
 */
package com.evdarix.ml451.core.widget.engine.functions.utilities;

import com.evdarix.ml451.core.additions.HttpAsyncTaskWithCallback;
import com.evdarix.ml451.core.additions.Lists;
import com.evdarix.ml451.core.additions.TaskManager;
import com.evdarix.ml451.core.session.Session;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunction;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunctionsManager;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class HTTPDynamicFunction extends DynamicFunction {

	@Override
	public Object getValue(List<Object> arguments, InstructionsEngineEnvironment env, Map<String, Object> variables) {
		
		// Without a third argument the request carries the shared immutable empty map.
		Map<String, Object> requestParams = Collections.EMPTY_MAP;
		if (arguments.size() > 2) {
			requestParams = (Map<String, Object>)arguments.get(2);
		}
		
		// The method is upper-cased with the root locale, so "get" becomes "GET".
		final String method = ((String)arguments.get(0)).toUpperCase(Locale.ROOT);

		// A malformed URL is caught below, and then the call does nothing.
		try {
			URL parsedUrl = new URL((String)arguments.get(1));
			// The fourth argument is either a target name, a String, or a map whose "callback" entry
			// runs on success.
			final String target = (arguments.size() > 3 && arguments.get(3) instanceof String) ? (String)arguments.get(3) : null;
			// The session is captured when the call is made and used later by the callback.
			final Session session = env.context.getSession();
			final Object callbackSuccess = (arguments.size() > 3 && arguments.get(3) instanceof Map) ? ((Map<String, Object> )arguments.get(3)).get("callback") : null;
			final operationCallback callback = new operationCallback() {

				@Override
				public void onOperationSuccess(String result) {
					// The callback entry is applied with the response body as its only argument.
					if (callbackSuccess != null) {
						DynamicFunctionsManager.applyCallback(callbackSuccess, Lists.asList(result), null);
					}

					// The target must name a session entry that is a Session or a Map; the body is
					// stored under its "result" key, and an entry of any other type is left
					// untouched.
					if (target != null) {
						if (session.get(target) instanceof Session) {
							((Session)session.get(target)).put("result", result);
						}
						else if (session.get(target) instanceof Map) {
							((Map<String, Object>)session.get(target)).put("result", result);
						}
					}

				}

				@Override
				public void onOperationFailed(Error error) {
					// Both values are strings: "code" is the error object's hashCode and "message"
					// its localized message, which reads "null" when there is none.
					HashMap<String, Object> errorInfo = new HashMap<String, Object>();
					errorInfo.put("code", "" + error.hashCode());
					errorInfo.put("message", "" + error.getLocalizedMessage());

					// Failures reach only the target entry, under "error"; a map's callback is not
					// called.
					if (target != null) {
						if (session.get(target) instanceof Session) {
							((Session)session.get(target)).put("error", errorInfo);
						}
						else if (session.get(target) instanceof Map) {
							((Map<String, Object>)session.get(target)).put("error", errorInfo);
						}
					}
				}

				// Progress values are ignored.
				@Override
				public void onOperationProgress(int value) {

				}
				
			};


			final URL urlFinal = parsedUrl;
			final Map<String, Object> params = requestParams;

			Runnable r = new Runnable() {

				@Override
				public void run() {
					new HttpAsyncTaskWithCallback(callback, method, params, urlFinal).execute();
				}
			};
			
			// The response never comes back as the return value; it arrives only through the
			// callback once this Runnable runs.
			TaskManager.main().add(r, false);

		} catch (MalformedURLException e) {
		}

		return null;
	}

	/**
	 * Receives the outcome of one request: the body text on success, an Error on failure, and
	 * progress values.
	 */
	public interface operationCallback {
		public void onOperationSuccess(String result);
		public void onOperationFailed(Error error);
		public void onOperationProgress(int value);
	}

}
