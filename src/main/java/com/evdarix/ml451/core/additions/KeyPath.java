/*
 * Reads, writes and removes values in nested Map and List trees addressed by dot-separated paths,
 * where numeric components index lists, e.g. "items.2.name". Each path is split once and memoized
 * in a shared Cache. get walks down one component at a time and yields null at the first missing
 * or non-container step. put walks down copying or creating containers so each level it touches is
 * a HashMap or ArrayList. remove resolves the parent through get and deletes the last component
 * from it.
 */
package com.evdarix.ml451.core.additions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KeyPath
{
    private static final Cache sCache = Cache.forName("keypath");

    /**
     * Lookup and store happen under a lock on the cache so concurrent callers cannot interleave
     * them. The cached array itself is returned, so callers must not modify it.
     */
    private static String[] getComponents(String keyPath)
    {
        String[] result;
        synchronized (sCache)
        {
            result = (String[])sCache.get(keyPath);
            if (result == null)
            {
                result = Strings.split(keyPath, ".");
                sCache.put(keyPath, result);
            }
        }
        return result;
    }

    /**
     * Returns every prefix of the path, shortest first: "a.b.c" gives "a", "a.b", "a.b.c"; a path
     * with no components gives an empty array.
     */
    public static String[] subkeysOfKey(String keyPath)
    {
        String[] components;
        String key;
        ArrayList<String> l;

        components = getComponents(keyPath);

        key = null;
        l = new ArrayList<String>();
        for (String component : components)
        {
            if (key == null)
            {
                key = component;
            }
            else
            {
                key = key + "." + component;
            }

            l.add(key);
        }

        return l.toArray(new String[l.size()]);
    }

    /**
     * Null when any step is missing or passes through a scalar.
     */
    public static Object get(Map<String, Object> jSON, String keyPath)
    {
        String[] components;
        components = getComponents(keyPath);
        return get(jSON, components, 0, components.length);
    }

    public static Object get(List<Object> jSON, String keyPath)
    {
        String[] components;
        components = getComponents(keyPath);
        return get(jSON, components, 0, components.length);
    }

    /**
     * Writes in place when the containers along the path are already HashMap or ArrayList; other
     * containers are replaced by copies linked into their parent.
     */
    public static void put(Map<String, Object> jSON, String keyPath, Object value)
    {
        String[] components;
        components = getComponents(keyPath);
        put(jSON, value, components, 0, components.length);
    }

    public static void put(List<Object> jSON, String keyPath, Object value)
    {
        String[] components;
        components = getComponents(keyPath);
        put(jSON, value, components, 0, components.length);
    }

    /**
     * An empty path does nothing, and a single component removes that key from the root. Longer
     * paths resolve the parent with get and ignore a missing or scalar parent. A Map parent drops
     * the key; a List parent needs a numeric last component, removes only indexes below its size
     * and shifts later elements down.
     */
    public static void remove(Map<String, Object> jSON, String keyPath)
    {
        String[] components;
        String key;
        String[] components2;
        Object value;
        int iValue;

        components = getComponents(keyPath);

        int size = components.length;

        if (size == 0)
        {
            return;
        }

        if (size == 1)
        {
            jSON.remove(components[0]);
        }
        else
        {
            key = components[size - 1];
            components2 = Arrays.copyOf(components, size - 1);
            value = get(jSON, components2, 0, size - 1);
            if (value == null)
            {
                return;
            }
            if (value instanceof List)
            {
                iValue = Integer.valueOf(key).intValue();
                if (iValue < ((List)value).size())
                {
                    ((List)value).remove(iValue);
                }
            }
            else if (value instanceof Map)
            {
                ((Map)value).remove(key);
            }
        }
    }

    /**
     * Only paths of two or more components take effect, so a single index leaves the root list as
     * it is. The parent is handled as in the Map overload.
     */
    public static void remove(List<Object> jSON, String keyPath)
    {
        String[] components;
        String key;
        String[] components2;
        Object value;
        int iValue;

        components = getComponents(keyPath);

        int size = components.length;

        if (size > 1)
        {
            key = components[size - 1];
            components2 = Arrays.copyOf(components, size - 1);
            value = get(jSON, components2, 0, size - 1);
            if (value == null)
            {
                return;
            }
            if (value instanceof List)
            {
                iValue = Integer.valueOf(key).intValue();
                if (iValue < ((List)value).size())
                {
                    ((List)value).remove(iValue);
                }
            }
            else if (value instanceof Map)
            {
                ((Map)value).remove(key);
            }
        }
    }

    /**
     * Recursive step: looks up components[offset] and, while components remain before length,
     * continues into the child with the overload matching its type, advancing offset by one per
     * level.
     */
    private static Object get(Map<String, Object> jSON, String[] components, int offset, int length)
    {
        Object result;

        result = jSON.get(components[offset]);
        if (result == null)
        {
            result = null;
        }
        else
        {
            offset++;

            if (offset < length)
            {
                if (result instanceof Map)
                {
                    result = get((Map<String, Object>)result, components, offset, length);
                }
                else if (result instanceof List)
                {
                    result = get((List<Object>)result, components, offset, length);
                }
                else
                {
                    result = get(result, components, offset, length);
                }
            }
        }

        return result;
    }

    /**
     * Same walk as the Map step, but the component is an index; a non-numeric or out-of-range
     * index gives null.
     */
    private static Object get(List<Object> jSON, String[] components, int offset, int length)
    {
        int index;
        Object result;

        result = null;

        index = -1;
        try
        {
            // A non-numeric component leaves index at -1, which gives null.
            index = Integer.valueOf(components[offset]).intValue();
        }
        catch (Throwable t) {}

        if ((index >= 0) && (index < jSON.size()))
        {
            result = jSON.get(index);
        }

        if (result == null)
        {
            result = null;
        }
        else
        {
            offset++;

            if (offset < length)
            {
                if (result instanceof Map)
                {
                    result = get((Map<String, Object>)result, components, offset, length);
                }
                else if (result instanceof List)
                {
                    result = get((List<Object>)result, components, offset, length);
                }
                else
                {
                    result = get(result, components, offset, length);
                }
            }
        }

        return result;
    }

    /**
     * Reached when a path continues past a scalar, so such paths have no value.
     */
    private static Object get(Object jSON, String[] components, int offset, int length)
    {
        return null;
    }

    /**
     * Walks one component per iteration, remembering the container just written and the key or
     * index where the next level lives. A missing or scalar intermediate is first set to null,
     * then replaced on the following step by a new HashMap, even when its component is numeric.
     * Example: putting 1 at "a.b" in an empty HashMap stores a=null, then creates {b=1} and puts
     * it under "a".
     */
    private static void put(Object jSON, Object value, String[] components, int offset, int length)
    {
        Object previousContainer;
        Object parentContainerAfterPutting;
        String parentKey;
        int parentIndex;
        String parentKey2;
        int parentIndex2;
        Object value2;
        ValueHolder parentKey3;
        ValueHolder parentIndex3;

        parentContainerAfterPutting = null;
        parentKey = null;
        parentIndex = -1;

        for (String component : components)
        {
            // Kept so an identity check can tell whether getContainerAfterPutting substituted a
            // copy.
            previousContainer = jSON;

            parentKey2 = null;
            parentIndex2 = -1;

            int offset2 = offset + 1;

            value2 = null;
            String key2 = null;

            // only the last component receives the value; intermediate ones get containers
            if (offset2 == length)
            {
                value2 = value;
            }
            else
            {
                key2 = components[offset2];
            }

            // The ValueHolders carry the key or index chosen by getContainerAfterPutting back to
            // this loop.
            parentKey3 = new ValueHolder(parentKey2);
            parentIndex3 = new ValueHolder(Integer.valueOf(parentIndex2));

            jSON = getContainerAfterPutting(value2, component, key2, jSON, parentKey3, parentIndex3);

            parentKey2 = (String) parentKey3.value;
            parentIndex2 = (Integer) parentIndex3.value;

            // the container was replaced by a copy: store it in its parent
            if (jSON != previousContainer)
            {
                if (parentContainerAfterPutting == null)
                {
                    // A replaced root has no parent to hold the copy, so the walk stops.
                    break;
                }
                else if (parentKey != null)
                {
                    ((Map<String, Object>) parentContainerAfterPutting).put(parentKey, jSON);
                }
                else if (parentIndex == -1)
                {
                    break;
                }
                else
                {
                    ((List<Object>) parentContainerAfterPutting).set(parentIndex, jSON);
                }
            }

            // This container becomes the parent for the next step, and the walk descends into the
            // slot just written; after the last component that slot holds the value itself and the
            // loop ends.
            parentContainerAfterPutting = jSON;
            parentKey = parentKey2;
            parentIndex = parentIndex2;

            if (parentKey2 != null)
            {
                jSON = ((Map<String, Object>) jSON).get(parentKey2);
            }
            else
            {
                jSON = ((List<Object>) jSON).get(parentIndex2);
            }

            offset++;
        }
    }

    /**
     * Makes container writable and places containerToWriteIntoPtr under key. A List that is not an
     * ArrayList is copied into one, a Map that is not a HashMap into a HashMap, and anything else,
     * including null, becomes an empty HashMap; the caller spots the copy by identity. On the last
     * component (nextKey null) the value is always written; earlier, an existing List or Map is
     * kept. The key comes back in parentKey, or the index in parentIndex with parentKey null.
     */
    private static Object getContainerAfterPutting(Object containerToWriteIntoPtr, String key, String nextKey, Object container, ValueHolder parentKey, ValueHolder parentIndex)
    {
        int temp_parentIndex;

        parentKey.value = null;
        parentIndex.value = -1;

        if (container instanceof List)
        {
            if ((container instanceof ArrayList) == false)
            {
                container = new ArrayList<Object>((Collection<? extends Object>) container);
            }

            // List components must be numeric. Slots up to the index are padded with null, e.g.
            // size 2 and key "4" appends nulls at 2, 3 and 4.
            temp_parentIndex = Integer.valueOf(key);

            for (int i = ((List<Object>) container).size(); i <= temp_parentIndex; i++)
            {
                ((List<Object>) container).add(null);
            }

            if (nextKey == null)
            {
                ((List<Object>) container).set(temp_parentIndex, containerToWriteIntoPtr);
            }
            else
            {
                Object value = ((List<Object>) container).get(temp_parentIndex);

                if (value == null || (value instanceof List == false && value instanceof Map == false))
                {
                    ((List<Object>) container).set(temp_parentIndex, containerToWriteIntoPtr);
                }
            }

            parentIndex.value = temp_parentIndex;

            return container;
        }
        else if (container instanceof Map == false)
        {
            // A null or scalar slot becomes an empty HashMap.
            container = new HashMap<String, Object>();
        }
        else
        {
            if ((container instanceof HashMap) == false)
            {
                container = new HashMap<String, Object>((Map<String, Object>) container);
            }
        }

        if (nextKey == null)
        {
            ((Map<String,Object>)container).put(key, containerToWriteIntoPtr);
        }
        else
        {
            Object value = ((Map<String,Object>)container).get(key);

            if (value == null || (value instanceof List == false && value instanceof Map == false))
            {
                ((Map<String,Object>)container).put(key, containerToWriteIntoPtr);
            }
        }

        parentKey.value = key;

        return container;
    }
}
