package eltaria.states.decorators;

import eltaria.common.Solution;
import eltaria.states.State;

/**
 * A state as recursive best-first search sees it: with the bound backed up from its explored descendants.
 */
public class RBFSStateDecorator implements State {

	private final State state;

	/** The lowest f-value that a goal under this state can have, as far as the search knows */
	public int lowerBound;

	public RBFSStateDecorator(State state) {
		this.state = state;
		// Before any descendant is explored, the only bound known is the state's own f-value.
		this.lowerBound = state.getFValue();
	}

	public State getState() {
		return state;
	}

	@Override
	public int getFValue() {
		return state.getFValue();
	}

	@Override
	public int getDepth() {
		return state.getDepth();
	}

	@Override
	public int numChildren() {
		return state.numChildren();
	}

	@Override
	public State nextChild() {
		return state.nextChild();
	}

	@Override
	public State getChild(int childNo) {
		return state.getChild(childNo);
	}

	@Override
	public boolean isFullyExpanded() {
		return state.isFullyExpanded();
	}

	@Override
	public Solution getSolution() {
		return state.getSolution();
	}

	@Override
	public void clear() {
		state.clear();
	}

	@Override
	public int compareTo(State other) {
		// The other state must also be an RBFSStateDecorator; the order is that of the wrapped
		// states, whatever the lower bounds are.
		return state.compareTo(((RBFSStateDecorator) other).state);
	}
}
