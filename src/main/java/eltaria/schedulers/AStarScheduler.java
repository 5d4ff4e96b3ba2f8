package eltaria.schedulers;

import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;

import eltaria.common.AlgoParameters;
import eltaria.common.Solution;
import eltaria.common.TimeOutException;
import eltaria.states.State;
import eltaria.statespaces.SchedulingStateSpace;

/**
 * Best-first search that keeps a state in OPEN until it is fully expanded. An optional CLOSED list
 * drops any child equal to a state already retired.
 */
public class AStarScheduler extends Scheduler {
	
	private TreeSet<State> openList, closedList;
	
	@Override
	public State getBest() {
		// Valid only while OPEN is non-empty and before clearMemory, because TreeSet.first throws
		// on an empty set.
		return this.openList.first();
	}
	
	@Override
	public Solution schedule(SchedulingStateSpace stateSpace, AlgoParameters parameters) throws TimeOutException {
		this.LOG = stateSpace.LOG;

		// OPEN list order: best f-value first, then deepest state first
		this.openList = new TreeSet<State>(new Comparator<State>() {
			
			@Override
			public int compare(final State state0, final State state1) {
				// A TreeSet treats a compare result of 0 as the same element. The final compareTo
				// therefore decides which states count as duplicates, and add then returns false.
				if (state0.getFValue() != state1.getFValue()) { // Sort by f-value ascending
					return state0.getFValue() - state1.getFValue();
				} else if (state0.getDepth() != state1.getDepth()) { // Sort by depth descending
					// Among equal f-values, deeper states come first, which steers the search
					// toward complete schedules.
					return state1.getDepth() - state0.getDepth();
				}
				
				// Tie-break by state comparison
				return state0.compareTo(state1);
			}
		});

		if (parameters.useClosedList) {
			// CLOSED ignores depth, so a child matches a retired state when their f-values are
			// equal and compareTo returns 0.
			this.closedList = new TreeSet<State>(new Comparator<State>() {
				
				@Override
				public int compare(final State state0, final State state1) {
					if (state0.getFValue() != state1.getFValue()) {
						return state0.getFValue() - state1.getFValue();
					}
					
					return state0.compareTo(state1);
				}
			});
		}
		
		final long start = System.currentTimeMillis();
		
		final State initialState = stateSpace.generateInitialState();

		// Put the initial State in OPEN list
		this.openList.add(initialState);
		
		// A* search
		while (!this.openList.isEmpty()) {
			if (System.currentTimeMillis() - start >= parameters.timeout) {
				throw new TimeOutException();
			}
			// The state is not removed here. It stays in OPEN until it is fully expanded, so it
			// can be picked again to yield more children.
			final State current = this.openList.first();

			if (parameters.fValueHistory) {
				this.LOG.fValueHistory.update(current.getFValue());
			}

			if (stateSpace.isGoal(current)) {
				this.goal = current;

				break;
			}
			
			// The array is indexed by depth, so it must be longer than the deepest expanded state.
			stateSpace.bestFValuePerDepth[current.getDepth()] = current.getFValue();
			
			// Generate children
			final List<State> children = stateSpace.expandState(current);
			
			// potentially prevent duplicates states
			for (final State c : children) {
				boolean inClosedList = false;
				// Check if the State is already in the CLOSED list
				if (parameters.useClosedList) {
					if (this.closedList.contains(c)) {
						inClosedList = true;
					}
				}
				if (!inClosedList) { // If State was not found in CLOSED, try to add it to OPEN
					if (this.openList.add(c)) {
						this.LOG.updateMaxStatesInOpen(this.openList.size());
					} else {
						this.LOG.incDuplicateStates();
					}
				} else {
					this.LOG.incDuplicateStates();
				}
			}
			if (current.isFullyExpanded()){
				retireState(current, parameters);
			}
		}
		
		// OPEN ran empty without reaching a goal, so the list schedule is returned instead.
		if (this.goal == null) {
			return stateSpace.getListSchedule();
		}
		else {
			return this.goal.getSolution();
		}
	}

	@Override
	public void clearMemory() {
		this.openList = null;
		this.closedList = null;
	}

	/**
	 * Remove state from OPEN list, clear it and add it to CLOSED list if one
	 * is used. If state is not found in OPEN list, a RuntimeException is thrown.
	 * 
	 * @param state
	 */
	private void retireState(State state, AlgoParameters algoParameters) {
		if (this.openList.remove(state)) {
			state.clear();
			this.LOG.incStatesRemovedFromOpen();
			
			// Add the retired state into CLOSED list only if we are using one
			if (algoParameters.useClosedList) {
				// A state equal to one already retired makes this throw.
				if (!this.closedList.add(state)) {
					throw new RuntimeException("Could not add state to CLOSED list");
				}
			}
		}
		else {
			throw new RuntimeException("Could not remove state from OPEN list");
		}
	}
	
	/**
	 * This dereferences OPEN, so it fails after clearMemory.
	 */
	public int getFinalOpenListSize() {
		return this.openList.size();
	}


}
