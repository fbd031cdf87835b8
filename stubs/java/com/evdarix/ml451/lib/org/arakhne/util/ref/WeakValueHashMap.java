/*
 * Stand-in for org.arakhne.util.ref.WeakValueHashMap (Arakhne Foundation Classes, not served here):
 * a map whose values are weakly held; cleared entries are dropped.
 */
package com.evdarix.ml451.lib.org.arakhne.util.ref;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

public class WeakValueHashMap<K, V> extends ReferenceValueHashMap<K, V>
{
    private static class WeakValue<K, V> extends WeakReference<V> implements KeyedReference<K>
    {
        private final K mKey;

        WeakValue(K key, V value, ReferenceQueue<V> queue)
        {
            super(value, queue);
            mKey = key;
        }

        public K getKey()
        {
            return mKey;
        }
    }

    @Override
    protected Reference<V> createReference(K key, V value, ReferenceQueue<V> queue)
    {
        return new WeakValue<K, V>(key, value, queue);
    }
}
