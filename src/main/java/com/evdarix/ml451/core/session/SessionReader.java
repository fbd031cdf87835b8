/*
 * Key-value access to a session: raw reads and writes plus typed getters. As a NestedKey sub-value
 * provider, its get can serve nested-key lookups.
 */
package com.evdarix.ml451.core.session;

import com.evdarix.ml451.v2.core.utils.NestedKey;

import java.util.List;
import java.util.Map;

public interface SessionReader extends NestedKey.NestedKeySubValueProvider {

	Session getSession();

	@Override
	Object get(String key);

	void put(String key, Object value);

	void remove(String key);

	void putAll(Map<String, Object> map);

	Map<String, Object> getMap(String key);

	List<Object> getList(String key);

	int getInt(String key);

	float getFloat(String key);

	long getLong(String key);

	boolean getBoolean(String key);

	String getString(String key);
}
