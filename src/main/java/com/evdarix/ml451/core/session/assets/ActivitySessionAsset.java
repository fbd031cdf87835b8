/*
 * Counts outstanding activities from BeginActivity and EndActivity notifications and publishes the
 * running count in the session under the prefixed "count" key.
 */
package com.evdarix.ml451.core.session.assets;

import com.evdarix.ml451.core.additions.NotificationCenter;
import com.evdarix.ml451.core.session.SessionAsset;
import com.evdarix.ml451.core.session.SessionBridge;
import com.evdarix.ml451.core.widget.base.WidgetView;

import java.util.Map;

public class ActivitySessionAsset extends SessionAsset {

	private int mActivityCount;

	@Override
	public void interact(SessionBridge bridge, Map<String, Object> properties, WidgetView owner, String defaultTarget) {
		super.interact(bridge, properties, owner, defaultTarget);

		// Each interact restarts the count at zero before observing.
		mActivityCount = 0;

		observeNotification("BeginActivity", new NotificationCenter.NotificationObserver(this) {
			@Override public void run(Object data) {
				beginActivity();
			}
		});

		observeNotification("EndActivity", new NotificationCenter.NotificationObserver(this) {
			@Override public void run(Object data) {
				endActivity();
			}
		});
	}

	/**
	 * Count changes and session writes run as tasks on the asset's task manager, so they apply in
	 * queue order rather than on the poster's thread.
	 */
	protected void beginActivity() {
		getTaskManager().add(new Runnable() {
			@Override public void run() {
				mActivityCount++;
				update();
			}
		}, false);
	}

	protected void endActivity() {
		getTaskManager().add(new Runnable() {
			@Override public void run() {
				mActivityCount--;
				update();
			}
		}, false);
	}

	protected void update() {
		getSession().put(getPrefixedKey("count"), mActivityCount);
	}
}
