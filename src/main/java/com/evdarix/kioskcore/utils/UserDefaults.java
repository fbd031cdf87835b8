/*
 * Persists single values as JSON text in private SharedPreferences, with one file for internal
 * keys and another, used by the Global methods, for global ones. Saving null deletes the key, and
 * commit writes synchronously.
 */
package com.evdarix.kioskcore.utils;

import android.content.Context;
import android.content.SharedPreferences;

import net.arnx.jsonic.JSON;

import java.util.List;

public class UserDefaults
{
	// -- PUBLIC METHODS --

	public static void save(Context context, String key, Object obj)
	{
		SharedPreferences sp =  context.getSharedPreferences("mlkcinternal", Context.MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();

		if (obj != null)
		{
			Object encapsulatedObj = Lists.asList(obj);
			String text = JSON.encode(encapsulatedObj);

			// The first and last characters of the encoded text are dropped, and load puts [ and ]
			// back before decoding and taking element 0. So text encoded as [42] is stored as 42
			// and read back from [42].
			text = text.substring(1, text.length() - 1);

			spe.putString(key, text);
		}
		else
		{
			spe.remove(key);
		}

		spe.commit();
	}

	public static Object load(Context context, String key)
	{
		SharedPreferences sp = context.getSharedPreferences("mlkcinternal", Context.MODE_PRIVATE);
		// Returns null when the key was never saved or was removed.
		String text = sp.getString(key, null);
		Object o = null;

		if (text != null)
		{
			text = "[" + text + "]";

			o = ((List) JSON.decode(text)).get(0);
		}

		return o;
	}

	public static void saveGlobal(Context context, String key, Object obj)
	{
		SharedPreferences sp =  context.getSharedPreferences("mlglobal", Context.MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();

		if (obj != null)
		{
			Object encapsulatedObj = Lists.asList(obj);
			String text = JSON.encode(encapsulatedObj);

			text = text.substring(1, text.length() - 1);

			spe.putString(key, text);
		}
		else
		{
			spe.remove(key);
		}

		spe.commit();
	}

	public static Object loadGlobal(Context context, String key)
	{
		SharedPreferences sp = context.getSharedPreferences("mlglobal", Context.MODE_PRIVATE);
		String text = sp.getString(key, null);
		Object o = null;

		if (text != null)
		{
			text = "[" + text + "]";

			o = ((List) JSON.decode(text)).get(0);
		}

		return o;
	}

}
