/*
 * Publishes a map of screen facts under the asset's target: once at interact, and again on
 * orientation notifications whenever the dp size changed.
 */
package com.evdarix.ml451.core.session.assets;

import com.evdarix.ml451.core.additions.DeviceInfo;
import com.evdarix.ml451.core.additions.Maps;
import com.evdarix.ml451.core.additions.NotificationCenter;
import com.evdarix.ml451.core.session.SessionAsset;
import com.evdarix.ml451.core.session.SessionBridge;
import com.evdarix.ml451.core.widget.base.WidgetView;

import java.util.Map;

public class DeviceSessionAsset extends SessionAsset {

	/**
	 * Starting at zero means the first real size always differs, and interact also forces the
	 * first write.
	 */
	private int mPrevWidth = 0;
	private int mPrevHeight = 0;

	@Override
	public void interact(SessionBridge bridge, Map<String, Object> properties, WidgetView owner, String defaultTarget) {
		super.interact(bridge, properties, owner, defaultTarget);

		observeNotification("DeviceOrientationChange", new NotificationCenter.NotificationObserver(this) {
			@Override public void run(Object data) {
				updateDeviceInfo();
			}
		});

		updateDeviceInfo(true);
		triggerWidgetEvent("load", null);
	}

	protected void updateDeviceInfo() {
		updateDeviceInfo(false);
	}

	protected void updateDeviceInfo(boolean forceUpdate) {
		String orientation = DeviceInfo.isLandscape() ? "landscape" : "portrait";
		int width = DeviceInfo.getWidthDp();
		int height = DeviceInfo.getHeightDp();

		// Rotating from 360x640 to 640x360 rewrites the map, while a notification with an
		// unchanged size writes nothing.
		if ((mPrevWidth != width) || (mPrevHeight != height) || forceUpdate) {
			mPrevWidth = width;
			mPrevHeight = height;

			boolean portrait = DeviceInfo.isPortrait();
			boolean landscape = DeviceInfo.isLandscape();
			float  density = DeviceInfo.getDensity();
			// Density 1.5 gives retina 0 and 3.0 gives 1. The flags are stored as 1 or 0 rather
			// than booleans.
			boolean retina = density >= 2.0f;

			getSession().put(getTarget(), Maps.asMap(new Object[]{
				"orientation", orientation,
				"width", width,
				"height", height,
				"portrait", portrait ? 1 : 0,
				"landscape", landscape ? 1 : 0,
				"density", density,
				"retina", retina ? 1 : 0
				}));
		}
	}
}
