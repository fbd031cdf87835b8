/*
 * Declares typed access to a map of raw parameters keyed by string: setRawParams accepts the map
 * and getRawParams exposes it. Getters for float, int, long, boolean, String, List, Map and Object
 * come in pairs, one form taking a default value to fall back on. set stores a single value under
 * a name.
 */
package com.evdarix.ml451.v2.core.interfaces;

import java.util.List;
import java.util.Map;

public interface RawParamsManager {
    void setRawParams(Map<String, Object> map);
    float getFloat(String name);
    float getFloat(String name, float defaultValue);
    int getInt(String name);
    int getInt(String name, int defaultValue);
    long getLong(String name);
    long getLong(String name, long defaultValue);
    boolean getBoolean(String name);
    boolean getBoolean(String name, boolean defaultValue);
    String getString(String name);
    String getString(String name, String defaultValue);
    List<Object> getList(String name);
    List<Object> getList(String name, List<Object> defaultValue);
    Map<String, Object> getMap(String name);
    Map<String, Object> getMap(String name, Map<String, Object> defaultValue);
    Object get(String name);
    Object get(String name, Object defaultValue);
    void set(String name, Object value);
    Map<String, Object> getRawParams();
}
