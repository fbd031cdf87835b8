/*
 * Delays a runnable through the current activity's handler, then queues it on the TaskManager that
 * was current at scheduling time, or runs it directly if there was none.
 */
package com.evdarix.ml451.core.additions;

import com.evdarix.ml451.core.activity.ML451Activity;

public class Timeout {

	public static void set(final Runnable r, long delay) {
		final TaskManager taskManager = TaskManager.current();

		ML451Activity.getCurrent().getHandler().postDelayed(new Runnable() {
			public void run() {
				if( taskManager != null ) {
					taskManager.add(r, false);
				} else {
					r.run();
				}
			}
		}, delay);
	}
}
