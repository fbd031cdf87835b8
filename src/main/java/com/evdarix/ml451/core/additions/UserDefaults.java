package com.evdarix.ml451.core.additions;

import android.content.Context;
import android.content.SharedPreferences;

import net.arnx.jsonic.JSON;

import java.util.List;

/**
 * Values are stored as JSON text in two separate preference files, "ml451internal" and "mlglobal".
 * Both pairs of methods use the same format.
 */
public class UserDefaults {

	/** Store a value inside internal preferences */
	public static void save(Context context, String key, Object value) {
		SharedPreferences settings = context.getSharedPreferences("ml451internal", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		if(value != null) {
			// to save strings in json we wrap the value in a dummy array and take it off afterwards
			String json = JSON.encode(Lists.asList(value));

			// With value "abc" the stored text is "abc" including its quotes, and 42 is stored as
			// 42. load() re-adds the brackets to parse it back.
			editor.putString(key, json.substring(1, json.length() - 1)); // take off the array brackets
		} else {
			// Saving null deletes the key, so load() then returns null, just as for a key never
			// saved.
			editor.remove(key);
		}

		// commit() writes synchronously and blocks until the preferences are persisted.
		editor.commit();
	}

	/** Retrieve a value from internal preferences */
	@SuppressWarnings("unchecked")
	public static Object load(Context context, String key) {
		SharedPreferences settings = context.getSharedPreferences("ml451internal", Context.MODE_PRIVATE);
		Object value = null;

		String json = settings.getString(key,null);

		// A missing key returns null without parsing.
		if(json != null ) {
			// to load strings in json we wrap the value in a dummy array and take it off afterwards
			value = JSON.<List<Object>>decode("[" + json + "]").get(0);
		}

		return value;
	}

	/** Store a value inside global preferences */
	public static void saveGlobal(Context context, String key, Object value) {
		SharedPreferences settings = context.getSharedPreferences("mlglobal", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		if(value != null) {
			// to save strings in json we wrap the value in a dummy array and take it off afterwards
			String json = JSON.encode(Lists.asList(value));

			editor.putString(key, json.substring(1, json.length() - 1)); // take off the array brackets
		} else {
			editor.remove(key);
		}

		editor.commit();
	}

	/** Retrieve a value from global preferences */
	@SuppressWarnings("unchecked")
	public static Object loadGlobal(Context context, String key) {
		SharedPreferences settings = context.getSharedPreferences("mlglobal", Context.MODE_PRIVATE);
		Object value = null;

		String json = settings.getString(key,null);

		if(json != null ) {
			// to load strings in json we wrap the value in a dummy array and take it off afterwards
			value = JSON.<List<Object>>decode("[" + json + "]").get(0);
		}

		return value;
	}
}
