/*
 * Recursive best-first search over the scheduling state space. Each call expands a state into
 * decorated children kept in a queue ordered by backed-up lower bound. It repeatedly recurses into
 * the lowest child, capped by the caller's bound and the second-best child's bound, and stores the
 * value each recursion returns as that child's new lower bound. A goal is signalled by returning
 * -1 all the way up. Otherwise a call returns its lowest child bound, so the caller can rank this
 * subtree.
 */
package eltaria.schedulers;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;

import eltaria.common.AlgoParameters;
import eltaria.common.Solution;
import eltaria.common.TimeOutException;
import eltaria.states.State;
import eltaria.states.decorators.RBFSStateDecorator;
import eltaria.statespaces.SchedulingStateSpace;

public class RBFSScheduler extends Scheduler {
	
	/**
	 * Shared by every recursive call so the timeout covers the whole search.
	 */
	private long start;
	
	@Override
	public State getBest() {
		return null;
	}
	
	@Override
	public Solution schedule(SchedulingStateSpace stateSpace, AlgoParameters parameters) throws TimeOutException{
		
		this.stateSpace = stateSpace;
		this.parameters = parameters;
		this.LOG = stateSpace.LOG;
		
		final RBFSStateDecorator initialState = new RBFSStateDecorator(stateSpace.generateInitialState());
		
		this.start = System.currentTimeMillis();
		System.out.println("RBFS Starting");
		// The root is given an unbounded limit. The result is not needed because a goal is
		// recorded in this.goal.
		RBFS(initialState, Integer.MAX_VALUE);
		System.out.println("RBFS Finished");
		
		if (this.goal == null) {
			return stateSpace.getListSchedule();
		}
		return this.goal.getSolution();
	}
	
	@Override
	public void clearMemory() {
		// TODO Implement
	}

	private int RBFS(RBFSStateDecorator n, int upperBound) throws TimeOutException {
		if (System.currentTimeMillis() - start >= parameters.timeout) {
			throw new TimeOutException();
		}

		//Case 1: over upper bound, stop this search
		if (n.getFValue() > upperBound) {
			n.clear();
			return n.getFValue();
		}

		if(stateSpace.isGoal(n)) {
			this.goal = n;
			// -1 is a sentinel that every caller on the stack passes straight up. It relies on -1
			// never occurring as a real bound.
			return -1;
		}
		
		//expand node
		List<State> unwrappedChildren = stateSpace.expandState(n.getState());
		List<RBFSStateDecorator> wrappedChildren = new ArrayList<RBFSStateDecorator>();
		
		if(unwrappedChildren.isEmpty()) {
			n.clear();
			// A dead end reports an infinite bound, so its parent never picks it again.
			return Integer.MAX_VALUE;
		}
		for (State uc : unwrappedChildren) {
			RBFSStateDecorator wc = new RBFSStateDecorator(uc);
			// inherit parent lower bound is better than using its own f
			if (n.getFValue() < n.lowerBound)
				wc.lowerBound = Math.max(n.lowerBound, wc.getFValue());
			else
				wc.lowerBound = wc.getFValue();
			
			wrappedChildren.add(wc);
		}
		
		TreeSet<RBFSStateDecorator> childQueue = new TreeSet<RBFSStateDecorator>(new Comparator<RBFSStateDecorator>(){
			public int compare(RBFSStateDecorator state0, RBFSStateDecorator state1) {
				if (state0.lowerBound != state1.lowerBound) {
					return state0.lowerBound - state1.lowerBound;
					
				}else if (state0.getFValue() != state1.getFValue()) {
					return state0.getFValue() - state1.getFValue();
									
				}
				return state0.getState().compareTo(state1.getState());
			}
		});
		childQueue.addAll(wrappedChildren);
		
		// Stops once the best child exceeds the limit or every child is a dead end.
		while (childQueue.first().lowerBound <= upperBound && childQueue.first().lowerBound < Integer.MAX_VALUE) {
			// The child is removed before its bound changes, because the TreeSet is ordered by
			// lowerBound and changing the key of an element still inside it would break lookups.
			RBFSStateDecorator bestChild = childQueue.pollFirst();
			int secondBestBound = childQueue.isEmpty() ? Integer.MAX_VALUE : childQueue.first().lowerBound;
			
			bestChild.lowerBound = RBFS(bestChild, Math.min(upperBound, secondBestBound));
			
			if (bestChild.lowerBound == -1) {
				return -1;
			} else{ //put bestChild back
				boolean success = childQueue.add(bestChild);
				if(!success)
					System.out.println(success);
				
			}
		}
		n.clear();
		// This lowest remaining bound becomes the caller's stored bound for this state.
		return childQueue.first().lowerBound;
	}
	
	public int getFinalOpenListSize() {
		// Returns 0 because no open list persists; the queues exist only inside each recursive
		// call.
		return 0;
	}

}
