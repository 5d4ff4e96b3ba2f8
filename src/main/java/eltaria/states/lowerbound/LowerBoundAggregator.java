/*
 * Combines lower-bound finders by taking the largest bound any of them gives for a state; with no
 * finders added, the bound is 0.
 */
package eltaria.states.lowerbound;

import java.util.ArrayList;
import java.util.List;

/**
 * Joins several lower bounds: the largest of them.
 */
public class LowerBoundAggregator<S> implements LowerBoundFinder<S> {

	private final List<LowerBoundFinder<S>> finders = new ArrayList<>();

	public void add(LowerBoundFinder<S> finder) {
		finders.add(finder);
	}

	@Override
	public int findLowerBound(S state) {
		int bound = 0;
		for (LowerBoundFinder<S> finder : finders) {
			bound = Math.max(bound, finder.findLowerBound(state));
		}
		return bound;
	}
}
