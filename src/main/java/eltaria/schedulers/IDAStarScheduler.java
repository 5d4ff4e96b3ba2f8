package eltaria.schedulers;

import java.util.List;
import java.util.Stack;

import eltaria.common.AlgoParameters;
import eltaria.common.Solution;
import eltaria.common.TimeOutException;
import eltaria.states.State;
import eltaria.statespaces.SchedulingStateSpace;

public class IDAStarScheduler extends Scheduler {
	@Override
	public State getBest() {
		return null;
	}
	
	/**
	 * Depth-first searches, each over the states whose f-value is within a bound: the initial state's f-value
	 * first, then the lowest f-value that the previous search passed over. The first goal found is optimal.
	 */
	@Override
	public Solution schedule(final SchedulingStateSpace stateSpace, final AlgoParameters parameters) throws TimeOutException {
		this.LOG = stateSpace.LOG;

		// The timeout covers all passes together.
		final long start = System.currentTimeMillis();
		int bound = stateSpace.generateInitialState().getFValue();

		// The loop ends when a pass prunes nothing, which leaves nextBound at MAX_VALUE.
		while (bound < Integer.MAX_VALUE) {
			int nextBound = Integer.MAX_VALUE;
			final Stack<State> searchStack = new Stack<State>();
			// Each pass restarts from a fresh initial state, and nothing carries over between
			// passes.
			searchStack.push(stateSpace.generateInitialState());

			while (!searchStack.isEmpty()) {
				if (System.currentTimeMillis() - start >= parameters.timeout) {
					throw new TimeOutException();
				}

				final State current = searchStack.pop();

				if (parameters.fValueHistory) {
					this.LOG.fValueHistory.update(current.getFValue());
				}

				// For example, with bound 10 and pruned f-values 12 and 15, the next pass uses 12.
				if (current.getFValue() > bound) {
					nextBound = Math.min(nextBound, current.getFValue());
				} else if (stateSpace.isGoal(current)) {
					this.goal = current;
					return this.goal.getSolution();
				} else {
					final List<State> children = stateSpace.expandState(current);
					// A partly expanded state goes back under its children and is revisited after
					// them.
					if (!current.isFullyExpanded()) {
						searchStack.push(current);
					}
					searchStack.addAll(children);
				}
			}
			bound = nextBound;
		}

		// no goal within the upper bound
		return stateSpace.getListSchedule();
	}

	@Override
	public void clearMemory() {
		// nothing is kept between the searches
	}
}
