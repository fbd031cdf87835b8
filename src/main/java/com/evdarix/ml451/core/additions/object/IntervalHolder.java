/*
 * Starts repeating timer tasks under integer ids and cancels them by id or all at once.
 */
package com.evdarix.ml451.core.additions.object;

import java.util.TimerTask;

public interface IntervalHolder {
	int setInterval(final TimerTask timerTask, long delay);
	void clearInterval(int intervalId);
	void clearAllIntervals();
}
