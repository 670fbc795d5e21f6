/*
 * Keeps a LinkedHashMap in access order together with a per-key weight table. The running total
 * size always equals the sum of the stored weights. Each put first evicts eldest entries until the
 * new weight fits under the limit, and entryRemoved is called for any displaced or removed value.
 */
package com.lib.utils;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/** Weighted (key -> value) mapping that evicts its eldest entries
 * to keep the total weight within a limit. */
public class LruHashMap <K,V> {

	long size;
	/**
	 * Access order true means get and put move a key to the most recent end, so iteration starts
	 * at the least recently used entry.
	 */
	LinkedHashMap<K,V> map = new LinkedHashMap<K,V>(16, 0.75f, true);
	private final Map<K,Integer> weights = new HashMap<K,Integer>();
	private long maxSize = Long.MAX_VALUE;

	/**
	 * Calls LinkedHashMap.eldest through reflection when it exists. Otherwise it takes the first
	 * iterated entry, or null when the map is empty.
	 */
	private static  <K,V> Map.Entry<K,V> findEldest(LinkedHashMap<K,V> map) {
		try {
			if (eldestMethod != null) return (Map.Entry<K,V>) eldestMethod.invoke(map);
		} catch (Exception e) {
			e.printStackTrace();
		}
		Iterator<Map.Entry<K,V>> entries = map.entrySet().iterator();
		return entries.hasNext() ? entries.next() : null;
	}

	public final Map.Entry<K,V> getEldest() {
		synchronized (map) {
			return findEldest(map);
		}
	}

	public final boolean isEmpty() {
		synchronized (map) {
			return map.isEmpty();
		}
	}

	public V get(K key) {
		synchronized (map) {
			return map.get(key);
		}
	}

	/** Makes key the most recently used entry. */
	public void touch(K key) {
		synchronized (map) {
			if (map.containsKey(key)) {
				map.put(key, map.remove(key));
			}
		}
	}

	public void put(K key, V value) {
		putWeighted(key, value, (value != null ? sizeOf(value) : 0));
	}

	/**
	 * Trimming comes first so the added weight fits. Re-putting a key subtracts its old weight:
	 * with size 10 and a key's weight going from 4 to 6, size becomes 12. A null value is stored
	 * with no weight.
	 */
	public final void putWeighted(K key, V value, int valueSize) {
		trimTo(maxSize - valueSize);

		V old;
		synchronized (map) {
			old = map.put(key, value);
			map.get(key);
			Integer oldWeight = weights.remove(key);
			if (value != null) {
				size += valueSize;
				weights.put(key, valueSize);
			}
			if (oldWeight != null) size -= oldWeight;
		}

		// Re-putting the same object does not count as a removal.
		if (old != null && old != value) {
			entryRemoved(old);
		}
	}

	public final V remove(K key) {
		V value;
		synchronized (map) {
			value = map.remove(key);
			Integer weight = weights.remove(key);
			if (weight != null) size -= weight;
		}
		if (value != null) entryRemoved(value);
		return value;
	}

	protected void entryRemoved(V value) {
	}

	/**
	 * Removes eldest entries one at a time, releasing the map lock between them, until size is at
	 * most maxSize. trimTo(0) empties the map. The returned total adds up sizeOf values, not the
	 * stored weights.
	 */
	public final long trimTo(long maxSize) {
		long total = 0;

		while (true) {
			Map.Entry<K,V> toBeRemoved = null;
			synchronized (map) {
				if (size > maxSize) {
					toBeRemoved = findEldest(map);
				}
			}

			if (toBeRemoved == null) return total;

			K key = toBeRemoved.getKey();
			V value = toBeRemoved.getValue();
			total += (value != null ? sizeOf(value) : 0);
			remove(toBeRemoved.getKey());
			toBeRemoved.setValue(null);
		}
	}

	private static Method eldestMethod;
	static {
		try {
			eldestMethod = LinkedHashMap.class.getMethod("eldest");
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The default weight for put(); subclasses can override it.
	 */
	protected int sizeOf(V value) {
		return 1;
	}
}
