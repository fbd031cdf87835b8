package com.evdarix.kioskcore.utils;

import android.content.Context;
import android.os.Build;

import com.evdarix.api.util.string.StringUtil;
import com.evdarix.ml451.core.additions.Files;

import java.io.File;
import java.io.InputStream;
import java.util.UUID;

public class KioskCoreUtils
{
	/**
	 * Global key of the device identifier, shared with ml451's DeviceInfo.getUniqueIdentifier.
	 */
	private static final String DEVICE_ID = "DeviceID";

	public static void save(Context context, String key, Object value)
	{
		UserDefaults.save(context, key, value);
	}

	public static Object load(Context context, String key)
	{
		return UserDefaults.load(context, key);
	}

	/**
	 * Made once, on the first call, and kept in the global preferences, so the same text comes
	 * back on every later launch. Decrypted page files are named after it.
	 */
	public static synchronized String getDeviceId(Context context)
	{
		String deviceId = (String) UserDefaults.loadGlobal(context, DEVICE_ID);

		if (deviceId == null)
		{
			deviceId = UUID.randomUUID().toString();
			UserDefaults.saveGlobal(context, DEVICE_ID, deviceId);
		}

		return deviceId;
	}

	/**
	 * Amazon devices buy through the Amazon market, all others through Google Play.
	 */
	public static boolean shouldUseAmazonMarket()
	{
		return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
	}

	public static void deleteRecursive(File file)
	{
		Files.deleteRecursive(file);
	}

	public static boolean createDirectoryAtPath(String path)
	{
		return Files.createDirectoryAtPath(path);
	}

	public static String convertStreamToString(InputStream is)
	{
		return StringUtil.convertStreamToString(is);
	}
}
