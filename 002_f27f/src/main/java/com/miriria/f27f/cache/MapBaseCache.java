/*
 * Implements BasicCache by handing every call straight to one ConcurrentHashMap, and an entry
 * stays until invalidate or invalidateAll removes it. ConcurrentHashMap refuses null keys and
 * values, so get, put or invalidate with null throws NullPointerException.
 */
package com.miriria.f27f.cache;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * A BasicCache over a ConcurrentHashMap; entries stay until they are invalidated.
 */
public class MapBaseCache<K, V> implements BasicCache<K, V> {

    private final ConcurrentMap<K, V> map = new ConcurrentHashMap<>();

    @Override
    public int size() {
        return map.size();
    }

    @Override
    public void invalidateAll() {
        map.clear();
    }

    @Override
    public V get(K key) {
        return map.get(key);
    }

    /**
     * Returns the backing map itself, not a copy, so writes through it change the cache; values
     * and keySet are live views in the same way.
     */
    @Override
    public ConcurrentMap<K, V> asMap() {
        return map;
    }

    @Override
    public V invalidate(K key) {
        return map.remove(key);
    }

    @Override
    public V put(K key, V value) {
        return map.put(key, value);
    }

    @Override
    public V putIfAbsent(K key, V value) {
        return map.putIfAbsent(key, value);
    }

    @Override
    public void putAll(Map<? extends K, ? extends V> values) {
        map.putAll(values);
    }

    @Override
    public Collection<V> values() {
        return map.values();
    }

    @Override
    public boolean isEmpty() {
        return map.isEmpty();
    }

    @Override
    public Set<K> keySet() {
        return map.keySet();
    }
}
