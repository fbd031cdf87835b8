/*
 * Stand-in for the Arakhne Foundation Classes reference maps (org.arakhne.util.ref), which no
 * registry here serves. A HashMap whose values are held through references: an entry whose value
 * has been cleared is dropped and never handed out.
 */
package com.evdarix.ml451.lib.org.arakhne.util.ref;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

abstract class ReferenceValueHashMap<K, V> extends AbstractMap<K, V>
{
    interface KeyedReference<K>
    {
        K getKey();
    }

    private final HashMap<K, Reference<V>> mMap = new HashMap<K, Reference<V>>();
    private final ReferenceQueue<V> mQueue = new ReferenceQueue<V>();

    protected abstract Reference<V> createReference(K key, V value, ReferenceQueue<V> queue);

    @SuppressWarnings("unchecked")
    private void purge()
    {
        Reference<? extends V> reference;
        while ((reference = mQueue.poll()) != null)
        {
            K key = ((KeyedReference<K>) reference).getKey();
            if (mMap.get(key) == reference)
            {
                mMap.remove(key);
            }
        }
    }

    @Override
    public V get(Object key)
    {
        purge();
        Reference<V> reference = mMap.get(key);
        return reference == null ? null : reference.get();
    }

    @Override
    public boolean containsKey(Object key)
    {
        return get(key) != null;
    }

    @Override
    public V put(K key, V value)
    {
        purge();
        Reference<V> previous = mMap.put(key, createReference(key, value, mQueue));
        return previous == null ? null : previous.get();
    }

    @Override
    public V remove(Object key)
    {
        purge();
        Reference<V> previous = mMap.remove(key);
        return previous == null ? null : previous.get();
    }

    @Override
    public void clear()
    {
        mMap.clear();
        purge();
    }

    @Override
    public Set<Entry<K, V>> entrySet()
    {
        purge();
        Set<Entry<K, V>> entries = new HashSet<Entry<K, V>>();
        for (Iterator<Map.Entry<K, Reference<V>>> it = mMap.entrySet().iterator(); it.hasNext();)
        {
            Map.Entry<K, Reference<V>> entry = it.next();
            V value = entry.getValue().get();
            if (value == null)
            {
                it.remove();
            }
            else
            {
                entries.add(new SimpleImmutableEntry<K, V>(entry.getKey(), value));
            }
        }
        return entries;
    }
}
