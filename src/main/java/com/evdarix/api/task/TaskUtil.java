/*
 * Runs a Runnable on an AsyncTask background thread, then runs the optional callback from
 * onPostExecute once that work returns.
 */
package com.evdarix.api.task;

public class TaskUtil {

	public static void executeAsync(final Runnable runnable) {
		executeAsync(runnable, null);
	}

	public static void executeAsync(final Runnable runnable, final Runnable callback) {
		AsyncTaskWithCallback<Object, Object, Object> task = new AsyncTaskWithCallback<Object, Object, Object>(callback) {

			@Override
			protected Object doInBackground(Object... params) {
				runnable.run();
				return null;
			}
		};
		task.execute();
	}

}
