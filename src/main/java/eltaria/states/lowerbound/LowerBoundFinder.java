package eltaria.states.lowerbound;

/**
 * Finds a lower bound on the length of every schedule that a state can lead to.
 */
public interface LowerBoundFinder<S> {
	/**
	 * The bound must never exceed the length of any schedule reachable from the state.
	 */
	int findLowerBound(S state);
}
