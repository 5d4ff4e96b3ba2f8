package eltaria.states;

import eltaria.common.Solution;

/**
 * This interface is used by all search methods. This interface ensures that
 * each state is comparable and that it has an f-value and depth. It also
 * ensures that a state can find its children and has a solution.
 */
public interface State extends Comparable<State> {
	/** Returns this state's f-value */
	int getFValue();

	/** Returns the state's depth */
	int getDepth();

	/** Returns the number of children of this state */
	int numChildren();

	/** Returns the next child in the list or null if exhausted */
	State nextChild();

	/**
	 * In OrderState, addresses a child by position without moving the nextChild() cursor, and
	 * returns null when out of range.
	 */
	State getChild(int childNo);

	/** Returns true if this state is fully expanded */
	boolean isFullyExpanded();

	/**
	 * Checks the state's validity (i.e. its at a leaf node). If its valid it
	 * returns the solution represented by that leaf. If not then returns null.
	 */
	Solution getSolution();

	/**
	 * In OrderState, this resets only the nextChild() cursor, so expansion restarts from the first
	 * child.
	 */
	void clear();
}
