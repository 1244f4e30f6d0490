package com.nortetix.shared;

import java.util.Comparator;

public abstract class DefaultComparator implements Comparator {

	@Override
	public int compare(Object o1, Object o2) {
		if (o1==null && o2==null) return 0;
		if (o1==null) return -1;
		if (o2==null) return 1;
		Comparable[] c = valuesToCompare(o1,o2);
		if (c.length != 2)
			throw new IllegalStateException("valuesToCompare() must return a 2-element array.");
		// Sort null before non-null values.
		if (c[0]==null && c[1] == null) return 0;
		if (c[0]==null) return -1;
		if (c[1]==null) return 1;
		// Compare two non-null values.
		int result = c[0].compareTo( c[1] );
		if (result==0) {
			// There is a tie.  Provide a deterministic result that avoids giving the effect of
			// removing one of the elements from the set.
			result = tieResult(o1,o2);
		}
		return result;
	}

	protected int tieResult(Object o1, Object o2) {
		return 0;
	}

	protected abstract Comparable[] valuesToCompare(Object o1, Object o2);

}
