/*
 * Returns the device ID held by the default KioskCoreContext; the Activity argument is ignored.
 */
package com.evdarix.api.util.device;

import android.app.Activity;

import com.evdarix.kioskcore.operation.KioskCoreContext;

public class DeviceUtil {

	public static String getId(Activity activity) {
		return KioskCoreContext.defaultContext().getDeviceID();
	}


}
