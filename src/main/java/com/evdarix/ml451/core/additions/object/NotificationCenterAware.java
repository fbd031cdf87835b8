/*
 * Registers observers for named notifications, and removes them either by name or all at once.
 */
package com.evdarix.ml451.core.additions.object;

import com.evdarix.ml451.core.additions.NotificationCenter;

public interface NotificationCenterAware {
	void observeNotification(String notificationName, NotificationCenter.NotificationObserver notificationObserver);
	void removeObserversForNotification(String notificationName);
	void removeAllNotificationObservers();
}
