/*
 * Depth-first branch and bound over the scheduling state space. States are popped from a stack and
 * pruned unless their f-value beats the best bound so far, and each goal that gets through lowers
 * that bound. The bound starts at the state space's upper bound, so if no goal beats it, the list
 * schedule is returned instead.
 */
package eltaria.schedulers;

import java.util.List;
import java.util.Stack;

import eltaria.common.AlgoParameters;
import eltaria.common.Solution;
import eltaria.common.TimeOutException;
import eltaria.states.State;
import eltaria.statespaces.SchedulingStateSpace;

public class DFBnBScheduler extends Scheduler {
	/** best solution state*/
	private State best;

	@Override
	public State getBest() {
		return this.best;
	}

	@Override
	public Solution schedule(final SchedulingStateSpace stateSpace, final AlgoParameters parameters) throws TimeOutException {
		this.LOG = stateSpace.LOG;

		// Only states and children with an f-value strictly below this bound are kept, so a goal
		// that only equals the initial upper bound is never taken.
		int bestF = stateSpace.getUpperBound();

		// use a stack not path but just node
		final Stack<State> searchStack = new Stack<State>();

		State initialState = stateSpace.generateInitialState();
		searchStack.push(initialState);

		final long start = System.currentTimeMillis();

		// DFS search
		while (!searchStack.isEmpty()) {
			if (System.currentTimeMillis() - start >= parameters.timeout) {
				throw new TimeOutException();
			}

			final State current = searchStack.pop();

			if (parameters.fValueHistory) {
				this.LOG.fValueHistory.update(current.getFValue());
			}

			if (current.getFValue() < bestF) {
				if (stateSpace.isGoal(current)) {
					this.best = current;
					bestF = this.best.getFValue();
				} else {
					final List<State> children = stateSpace.expandState(current);
					// A state that is not yet fully expanded is pushed back beneath its children.
					// It is popped again once they are explored, so the rest of its children can
					// be generated.
					if (!current.isFullyExpanded()) {
						searchStack.push(current);
					}

					// Children are filtered with the current bound. Ones that survive are checked
					// again when popped, since a later goal may have lowered the bound.
					for (final State c : children) {
						if (c.getFValue() < bestF)
							searchStack.push(c);
					}
				}

			}
		}

		if (this.best == null)
			return stateSpace.getListSchedule();
		else {
			this.goal = this.best;
			return this.goal.getSolution();
		}
	}

	@Override
	public void clearMemory() {
		// nothing to do
	}
}
