package com.nortetix.shared;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Implementation of a map which has case-insensitive String keys.
 *
 * Ordering of {@link #keySet()} is not well defined when keys differ by only case.
 *
 * @param <V> value type of this map.
 */
public class CaseInsensitiveMap<V> implements Map<String, V>, Serializable, Cloneable {
	private static final long serialVersionUID = 1l;
	private static final Logger log = Logger.getLogger(CaseInsensitiveMap.class.getName());

	private final Map<String,V> lower;

	protected Map<String, V> getLower() {
		return lower;
	}

	protected Map<String, String> getOriginalKeyNameByLowercaseName() {
		return originalKeyNameByLowercaseName;
	}

	private final Map<String,String> originalKeyNameByLowercaseName;


	// constructors...

	/**
	 * Copy constructor.
	 * @param map another case-insensitive map to be copied.
	 */
	public CaseInsensitiveMap(CaseInsensitiveMap<V> map) {
		this.lower = new HashMap<>(map.getLower());
		this.originalKeyNameByLowercaseName = new HashMap<>(map.getOriginalKeyNameByLowercaseName());
	}

	public CaseInsensitiveMap() {
		originalKeyNameByLowercaseName = new HashMap<>();
        lower = new HashMap<>();
	}

	public CaseInsensitiveMap(int size) {
		originalKeyNameByLowercaseName = new HashMap<>(size);
		lower = new HashMap<>();
	}



	// private helper methods...

	private String toLowerCase(Object key) {
		if (key == null) return null;
		return key.toString().toLowerCase();
	}




	// implemented map interface methods...

	@Override
	public int size() {
		return lower.size();
	}


	@Override
	public boolean isEmpty() {
		return lower.isEmpty();
	}


	@Override
	public boolean containsKey(Object key) {
		return lower.containsKey(toLowerCase(key));
	}


	@Override
	public boolean containsValue(Object value) {
		return lower.containsValue(value);
	}


	@Override
	public V get(Object key) {
		return lower.get(toLowerCase(key));
	}


	public V get(Object key, V defaultValue) {
		V result = lower.get(toLowerCase(key));
		return (result==null) ? defaultValue : result;
	}


	@Override
	public V put(String key, V value) {
		String lowerKey = toLowerCase(key);
		originalKeyNameByLowercaseName.put(lowerKey, key);
		return lower.put(lowerKey, value);
	}


	@Override
	public V remove(Object key) {
		String lowerKey = toLowerCase(key);
		originalKeyNameByLowercaseName.remove(lowerKey);
		return lower.remove(lowerKey);
	}

	/**
	 * Removes the mapping for <code>key</code>, if any.
	 *
	 * @param key The key for the desired element.
	 * @param defaultValue the value to return if there was no non-null value for <code>key</code>.
	 *
	 * @return The value formerly associated with <code>key</code> or, if there was no previous value,
	 * returns <code>defaultValue</code>.
	 */
	public V removeOrDefault(Object key, V defaultValue) {
		V result = this.remove(key);
		return (result==null) ? defaultValue : result;
	}


	@Override
	public void clear() {
		originalKeyNameByLowercaseName.clear();
        lower.clear();
	}


	@Override
	public Set<String> keySet() {
		return new HashSet<>(originalKeyNameByLowercaseName.values());
	}


	@Override
	public Collection<V> values() {
		return lower.values();
	}


	@Override
	public void putAll(Map<? extends String, ? extends V> t) {
		for (Map.Entry<? extends String, ? extends V> eachEntry : t.entrySet()) {
            put(eachEntry.getKey(), eachEntry.getValue());
		}
	}


	@Override
	public Set<Map.Entry<String, V>> entrySet() {
		Set<Map.Entry<String, V>> result = new HashSet<>(size());
		for (Map.Entry<String, V> eachLowerEntry : lower.entrySet()) {
			result.add(new CaseInsensitiveEntry(eachLowerEntry));
		}
		return result;
	}



	private class CaseInsensitiveEntry implements Map.Entry<String, V> {

		private final Map.Entry<String, V> lowerEntry;

		public CaseInsensitiveEntry(Map.Entry<String, V> lowerEntry) {
			this.lowerEntry = lowerEntry;
		}

		@Override
		public String getKey() {
			return originalKeyNameByLowercaseName.get(lowerEntry.getKey());
		}

		@Override
		public V getValue() {
			return lowerEntry.getValue();
		}

		@Override
		public V setValue(V value) {
			return put(getKey(), value);
		}
	};


	/**
	 * Creates a {@code CaseInsensitiveMap} from the specified {@code Map}.
	 * The result will contain all mappings of the input Map.
	 */
	public static <V> CaseInsensitiveMap<V> of(Map<String, V> otherMap) {
		CaseInsensitiveMap<V> result = new CaseInsensitiveMap<>(otherMap.size());
		result.putAll(otherMap);
		return result;
	}
}
