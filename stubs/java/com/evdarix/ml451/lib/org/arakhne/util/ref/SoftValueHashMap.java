/*
 * Stand-in for org.arakhne.util.ref.SoftValueHashMap (Arakhne Foundation Classes, not served here):
 * a map whose values are softly held; entries cleared under memory pressure are dropped.
 */
package com.evdarix.ml451.lib.org.arakhne.util.ref;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;

public class SoftValueHashMap<K, V> extends ReferenceValueHashMap<K, V>
{
    private static class SoftValue<K, V> extends SoftReference<V> implements KeyedReference<K>
    {
        private final K mKey;

        SoftValue(K key, V value, ReferenceQueue<V> queue)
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
        return new SoftValue<K, V>(key, value, queue);
    }
}
