package com.nortetix.shared;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("unchecked")
public class CollectionUtils {
	private static final Logger log = Logger.getLogger(CollectionUtils.class.getName());

	public static <K, V> boolean putInMultiMapSet(Map<K, Set<V>> map, K key, V newValue) {
		Set<V> set = map.get(key);
		if (set==null) {
			set = new LinkedHashSet<>();
			map.put(key, set);
		}
		return set.add(newValue);
	}

	public static <K, V> void putInMultiMap(Map<K, List<V>> map, K key, V newValue) {
		List<V> list = map.get(key);
		if (list==null) {
			list = new ArrayList<>();
			map.put(key,list);
		}
		list.add(newValue);
	}

	/**
	 * In a map intended for counting the number of times each key appears,
	 * increments the value by some selected amount.
	 * @param <E> the key type of the counting map.
	 *
	 */
	public static <E> int incrementCountingMap(Map<E, Integer> countingMap, E key, int incrementBy) {
		Integer oldCount = countingMap.get(key);
		if (oldCount==null) {
			countingMap.put(key, incrementBy);
			return incrementBy;
		}
		else {
			int newValue = oldCount + incrementBy;
			countingMap.put(key, newValue);
			return newValue;
		}
	}

	/**
	 * Sorts and correctly re-orders the provided lists, using the values in the first list as the key.
	 * For this to work correctly, all supplied lists must contain the same number of items.
	 *
	 * @param comparator a custom comparator to order items based on the first list, or null in which case
	 *                  the natural ordering of first list items is used. The first list item type must
	 *                  implement {@code Comparable} in this case.
	 */
	public static void sort(@Nullable Comparator comparator, List<?>... inputs) {
		ListIterator[] iterators = new ListIterator[inputs.length];
		int inputSize = inputs[0].size();
		for (int i=0; i < iterators.length; i++) {
			if (inputs[i].size() != inputSize) throw new IllegalArgumentException("All lists must contain the same number of elements, but the first list has " + inputSize + " elements and the current list does not: " + inputs[i]);
			iterators[i] = inputs[i].listIterator();
		}

		ArrayList<Object[]> rows = new ArrayList<>(inputs[0].size());
		while (iterators[0].hasNext()) {
			Object[] row = new Object[iterators.length];
			for (int i=0; i<iterators.length; i++) {
				row[i] = iterators[i].next();
			}
			rows.add(row);
		}
		Collections.sort(rows, new Comparator<Object[]>() {
			@Override
			public int compare(Object[] o1, Object[] o2) {
				if (comparator==null) return ((Comparable)o1[0]).compareTo(o2[0]);
				return comparator.compare(o1[0], o2[0]);
			}
		});

		iterators = new ListIterator[inputs.length];
		for (int i=0; i < iterators.length; i++) {
			iterators[i] = inputs[i].listIterator();
		}
		for (Object[] row : rows) {
			for (int i=0; i<iterators.length; i++) {
				ListIterator listIterator = iterators[i];
				listIterator.next();
				listIterator.set(row[i]);
			}
		}
	}

	public static <E> @NotNull E last(List<E> list) {
		if (list.isEmpty()) {
			throw new IllegalArgumentException("List is empty");
		}
		return (E)list.get(list.size() - 1);
	}

	public static <E> E last(List<E> list, @Nullable E valueWhenEmpty) {
		if (list.isEmpty()) {
			return valueWhenEmpty;
		}
		if (list instanceof LinkedList) {
			return ((LinkedList<E>)list).getLast();
		}
		return (E)list.get(list.size() - 1);
	}

	public static <T> Collection<T> addAll(Collection<T> collection, T... elements) {
		Collections.addAll(collection, elements);
		return collection;
	}

	public static <E> ArrayList<E> newArrayList(E... object) {
		ArrayList<E> result = new ArrayList<>();
		Collections.addAll(result, object);
		return result;
	}

	public static <In, Out> List<Out> transform(Collection<In> input, Function<In, Out> function) {
		List<Out> result = new ArrayList<>(input.size());
		for (In in : input) {
			result.add(function.invoke(in));
		}
		return result;
	}

	public static <E> List<E> filter(Collection<E> input, Function<E, Boolean> filter) {
		List<E> result = new ArrayList<>(input.size());
		for (E e : input) {
			if (filter.invoke(e)) {
				result.add(e);
			}
		}
		return result;
	}

	public static <K, V> Map<K, V> indexBy(Collection<V> input, Function<V, K> function) {
		Map<K, V> result = new HashMap<>(input.size());
		for (V v : input) {
			K key = function.invoke(v);
			if (key == null) {
				log.log(Level.WARNING, "null index key for " + v + ", will not be added to index");
			}
			else {
				V oldValue = result.put(key, v);
				if (oldValue != null) {
					if (!oldValue.equals(v)) {
						throw new IllegalStateException("Duplicate index key " + key + " in " + v);
					}
					else {
						log.log(Level.WARNING, "Duplicate index key " + key + " in " + v + ", but values are identical, so we will let it slide.");
					}
				}
			}
		}
		return result;
	}

	public static @Nullable <E> E any(Collection<E> collection) {
		return collection.isEmpty() ? null : collection.iterator().next();
	}
}
