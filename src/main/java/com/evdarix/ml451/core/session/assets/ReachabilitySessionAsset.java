/*
 * Polls connectivity at interact and then every second, writing "wifi", "wwan" or BigDecimal zero
 * to the session under the asset's target.
 */
package com.evdarix.ml451.core.session.assets;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.evdarix.ml451.core.activity.ML451Activity;
import com.evdarix.ml451.core.session.SessionAsset;
import com.evdarix.ml451.core.session.SessionBridge;
import com.evdarix.ml451.core.widget.base.WidgetView;

import java.math.BigDecimal;
import java.util.Map;
import java.util.TimerTask;

public class ReachabilitySessionAsset extends SessionAsset {

	@Override
	public void interact(SessionBridge bridge, Map<String, Object> properties, WidgetView owner, String defaultTarget) {
		super.interact(bridge, properties, owner, defaultTarget);

		update();

		setInterval(new TimerTask() {
			@Override public void run() {
				update();
			}
		}, 1000L);
	}

	protected void update() {
		try {
			// Any failure in a poll is caught and printed, leaving the session value from the last
			// successful poll.
			ConnectivityManager connectivityManager = (ConnectivityManager) ML451Activity.getCurrent().getSystemService(Context.CONNECTIVITY_SERVICE);

			TelephonyManager telephonyService = null;

			// If the telephony service cannot be obtained it stays null, which makes a mobile
			// network report zero.
			try {
				telephonyService = (TelephonyManager) ML451Activity.getCurrent().getSystemService(Context.TELEPHONY_SERVICE);
			} catch (Throwable ignore) {
				ignore.printStackTrace();
			}

			NetworkInfo info = connectivityManager.getActiveNetworkInfo();

			// Zero is written when there is no active network or background data is off.
			if (info == null || !connectivityManager.getBackgroundDataSetting()) {
				getSession().put(getTarget(), BigDecimal.ZERO);
				return;
			}

			int netType = info.getType();
			int netSubtype = info.getSubtype();

			if (netType == ConnectivityManager.TYPE_WIFI) {
				// When Wi-Fi is present but not connected, nothing is written and the previous
				// value stays.
				if (info.isConnected()) getSession().put(getTarget(), "wifi");
			} else if (netType == ConnectivityManager.TYPE_MOBILE) {
				// Mobile counts as "wwan" only for the UMTS subtype when not roaming. Any other
				// subtype, such as LTE, reports zero.
				if (netSubtype == TelephonyManager.NETWORK_TYPE_UMTS && telephonyService != null && !telephonyService.isNetworkRoaming()) {
					if (info.isConnected()) getSession().put(getTarget(), "wwan");
				} else {
					getSession().put(getTarget(), BigDecimal.ZERO);
				}
			} else {
				getSession().put(getTarget(), BigDecimal.ZERO);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
}
