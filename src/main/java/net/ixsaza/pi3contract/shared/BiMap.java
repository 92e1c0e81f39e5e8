package net.ixsaza.pi3contract.shared;

import java.util.HashMap;
import java.util.Map;

/**
 * A HashMap that also looks keys up by value. Each value is expected to belong to one key; when
 * two keys share a value, the later put wins the reverse lookup.
 */
public class BiMap<K, V> extends HashMap<K, V> {
	private final HashMap<V, K> mReverse = new HashMap<V, K>();

	@Override
	public V put(K key, V value) {
		V old = super.put(key, value);
		if (old != null && sameKey(key, mReverse.get(old))) mReverse.remove(old);
		mReverse.put(value, key);
		return old;
	}

	@Override
	public V remove(Object key) {
		V old = super.remove(key);
		if (old != null && sameKey(key, mReverse.get(old))) mReverse.remove(old);
		return old;
	}

	@Override
	public void putAll(Map<? extends K, ? extends V> m) {
		for (Map.Entry<? extends K, ? extends V> e : m.entrySet()) put(e.getKey(), e.getValue());
	}

	@Override
	public void clear() {
		super.clear();
		mReverse.clear();
	}

	private static boolean sameKey(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}

	public K getKeyByValue(V value) {
		return mReverse.get(value);
	}
}
