package com.nortetix.function;

import java.util.Comparator;
import java.util.function.Predicate;

/**
 * This class implements a scoring system by which a set of objects can be sorted,
 * and values of zero or below can be filtered out of the list.  It can be used with LambdaUtils
 * as follows:
 *
 *
 * List<String> strings = LambdaUtils.mapToList(myStringSet, a -> a);
 * 
 * ScoringSortFilter<String> filter = new ScoringSortFilter<String>(s -> {
 *   return calculateSomeScoreHere(s);
 * });
 * LambdaUtils.sortAndFilter(strings, filter, filter);
 *  
 */
public class ScoringSortFilter<T> implements Predicate<T>, Comparator<T> {
	
	private final Scorer<T> scorer;
	
	public ScoringSortFilter(Scorer<T> scorer) {
		this.scorer = scorer;
	}

	@Override
	public boolean test(T o) {
		return scorer.getScore(o) > 0;
	}

	@Override
	public int compare(T o1, T o2) {
		int score1 = scorer.getScore(o1);
		int score2 = scorer.getScore(o2);
		return Integer.compare(score1, score2);
	}

}
