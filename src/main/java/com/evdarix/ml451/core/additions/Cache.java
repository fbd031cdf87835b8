/*
 * Keeps a process-wide registry of named caches, each a string-keyed map whose values are held
 * through soft references. An entry may therefore disappear under memory pressure, and get can
 * return null for a key that was put. The registry and each cache's map are accessed only under
 * their own locks, and defaultCache is registered as default when the class loads.
 */
package com.evdarix.ml451.core.additions;

import com.evdarix.ml451.core.additions.object.ExtendedObject;
import com.evdarix.ml451.lib.org.arakhne.util.ref.SoftValueHashMap;

import java.util.HashMap;

public class Cache extends ExtendedObject {
	private static final HashMap<String, Cache> sCaches = new HashMap<>();
	
	public static final Cache defaultCache = new Cache("default");
	
	private SoftValueHashMap<String, Object> mSoftMap;
	
	/**
	 * Registers itself under its name and throws if that name is already taken, so further caches
	 * come from forName.
	 */
	private Cache(String name) {
		mSoftMap = new SoftValueHashMap<>();
		
		synchronized (sCaches) {
			if (sCaches.containsKey(name)) {
				throw new RuntimeException("a cache already exists for name " + name);
			}
			sCaches.put(name, this);
		}
	}
	
	/**
	 * Returns the registered cache for the name or creates one, all under the registry lock, so
	 * two callers asking for the same new name get the same instance.
	 */
	public static Cache forName(String name) {
		Cache result;
		synchronized (sCaches) {
			result = sCaches.get(name);
			if (result == null) {
				result = new Cache(name);
				sCaches.put(name, result);
			}
		}
		return result;
	}
	
	public void put(String key, Object value) {
		synchronized (mSoftMap) {
			mSoftMap.put(key, value);
		}
	}
	
	public void remove(String key) {
		synchronized (mSoftMap) {
			mSoftMap.remove(key);
		}
	}
	
	public Object get(String key) {
		Object result = null;
		
		synchronized (mSoftMap) {
			result = mSoftMap.get(key);
		}
		
		return result;
	}
	
	public void clear() {
		synchronized (mSoftMap) {
			mSoftMap.clear();
		}
	}
	
	public boolean containsKey(String key) {
		boolean result = false;
		synchronized (mSoftMap) {
			result = mSoftMap.containsKey(key);
		}
		return result;
	}
	
}
