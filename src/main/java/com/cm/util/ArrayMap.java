/*
 * Implements Map over two parallel lists, where index i pairs keys[i] with vals[i], and entries
 * keep their insertion order. Every lookup, put and remove finds its entry through a linear scan
 * in indexOfKey that uses null-safe equality. The anonymous ContainerMap subclass in views exposes
 * both lists by index, so the key, value and entry views read and change the same storage.
 */
package com.cm.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * A Map kept in two parallel arrays, small and cheap for the few entries its users hold. Lookups
 * scan the keys; the key, value and entry views come from ContainerMap and write through.
 */
public class ArrayMap<K, V> implements Map<K, V> {

    /**
     * keys and vals always have the same size and order; every change below adds or removes at the
     * same index in both.
     */
    private final ArrayList<K> keys = new ArrayList<>();
    private final ArrayList<V> vals = new ArrayList<>();

    private final ContainerMap<K, V> views = new ContainerMap<K, V>() {
        @Override
        protected int size2() {
            return keys.size();
        }

        @Override
        protected int indexOfKey(Object key) {
            return ArrayMap.this.indexOfKey(key);
        }

        @Override
        protected Object get(int index, int column) {
            return column == 0 ? keys.get(index) : vals.get(index);
        }

        @Override
        protected V setValue2(int index, V value) {
            return vals.set(index, value);
        }

        @Override
        protected void removeAt(int index) {
            keys.remove(index);
            vals.remove(index);
        }

        @Override
        protected void put(K key, V value) {
            ArrayMap.this.put(key, value);
        }

        @Override
        protected int indexOfValue(Object value) {
            // Linear scan that returns the first match, so with duplicate values the earliest
            // entry wins.
            for (int i = 0; i < vals.size(); i++) {
                if (Objects.equal(vals.get(i), value)) {
                    return i;
                }
            }
            return -1;
        }

        @Override
        protected Map<K, V> toMap() {
            return ArrayMap.this;
        }

        @Override
        protected void clear2() {
            ArrayMap.this.clear();
        }
    };

    public ArrayMap() {
    }

    /**
     * Returns the first index whose key equals the given one, null included, or -1; the cost grows
     * with the number of entries.
     */
    private int indexOfKey(Object key) {
        for (int i = 0; i < keys.size(); i++) {
            if (Objects.equal(keys.get(i), key)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int size() {
        return keys.size();
    }

    @Override
    public boolean isEmpty() {
        return keys.isEmpty();
    }

    @Override
    public boolean containsKey(Object key) {
        return indexOfKey(key) >= 0;
    }

    @Override
    public boolean containsValue(Object value) {
        return views.indexOfValue(value) >= 0;
    }

    @Override
    public V get(Object key) {
        int i = indexOfKey(key);
        return i >= 0 ? vals.get(i) : null;
    }

    @Override
    public V put(K key, V value) {
        // An existing key keeps its place and only its value changes, and the old value is
        // returned; a new key goes to the end and returns null, as an existing key mapped to null
        // also does.
        int i = indexOfKey(key);
        if (i >= 0) {
            return vals.set(i, value);
        }
        keys.add(key);
        vals.add(value);
        return null;
    }

    @Override
    public V remove(Object key) {
        int i = indexOfKey(key);
        if (i < 0) {
            return null;
        }
        // Both lists lose the same index, so later entries shift down by one and stay paired.
        keys.remove(i);
        return vals.remove(i);
    }

    @Override
    public void putAll(Map<? extends K, ? extends V> map) {
        for (Map.Entry<? extends K, ? extends V> e : map.entrySet()) {
            put(e.getKey(), e.getValue());
        }
    }

    @Override
    public void clear() {
        keys.clear();
        vals.clear();
    }

    @Override
    public Set<K> keySet() {
        return views.getKeySet();
    }

    @Override
    public Collection<V> values() {
        // The view is made on the first call and reused afterwards, so every call returns the same
        // object.
        if (views.values == null) {
            views.values = views.new ValuesView();
        }
        return views.values;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Set<Map.Entry<K, V>> entrySet() {
        if (views.entrySet == null) {
            views.entrySet = views.new EntrySetView();
        }
        return (Set<Map.Entry<K, V>>) (Set) views.entrySet;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Map)) {
            return false;
        }
        Map<?, ?> other = (Map<?, ?>) o;
        if (other.size() != size()) {
            return false;
        }
        for (int i = 0; i < keys.size(); i++) {
            // containsKey is checked too because other.get returns null both for a missing key and
            // for a key mapped to null; e.g. {a=null} against {b=null} passes the size check but
            // fails here.
            if (!Objects.equal(vals.get(i), other.get(keys.get(i))) || !other.containsKey(keys.get(i))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        int h = 0;
        for (int i = 0; i < keys.size(); i++) {
            K k = keys.get(i);
            V v = vals.get(i);
            // Each entry adds key hash XOR value hash, as Map.hashCode requires, so equal maps get
            // the same hash whatever their order.
            h += (k == null ? 0 : k.hashCode()) ^ (v == null ? 0 : v.hashCode());
        }
        return h;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < keys.size(); i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(keys.get(i)).append('=').append(vals.get(i));
        }
        return sb.append('}').toString();
    }
}
