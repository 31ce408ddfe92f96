/*
 * Declares the operations of a key-value cache: lookup, insertion (plain, insert-if-absent and
 * bulk), removal of one or all entries, size checks, and views of its keys, values and backing
 * concurrent map.
 */
package com.miriria.f27f.cache;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;

public interface BasicCache<K, V> {
    int size();
    void invalidateAll();
    V get(K key);
    ConcurrentMap<K, V> asMap();
    V invalidate(K key);
    V put(K key, V value);
    V putIfAbsent(K key, V value);
    void putAll(Map<? extends K, ? extends V> map);
    Collection<V> values();
    boolean isEmpty();
    Set<K> keySet();
}
