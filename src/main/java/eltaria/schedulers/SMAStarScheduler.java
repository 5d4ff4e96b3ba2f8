package eltaria.schedulers;

import java.util.Comparator;
import java.util.LinkedList;
import java.util.Queue;
import java.util.TreeSet;

import eltaria.common.AlgoParameters;
import eltaria.common.Solution;
import eltaria.common.TimeOutException;
import eltaria.states.State;
import eltaria.states.decorators.SMAStarStateDecorator;
import eltaria.statespaces.SchedulingStateSpace;

/**
 * Memory-bounded A*. When more than maxNodes nodes are held, the worst leaf's subtree is dropped
 * and its parent returns to OPEN.
 */
public class SMAStarScheduler extends Scheduler {
	
	
	/** Maximum number of nodes kept in memory **/
	public final int maxNodes = 10000000;

	/**
	 * OPEN and the leaf set use the decorator's natural ordering, and leafSet.last is taken as the
	 * worst leaf.
	 */
	private TreeSet<SMAStarStateDecorator> openSet;
	
	private TreeSet<SMAStarStateDecorator> leafSet;

	/**
	 * Built only with useClosedList, and every access is guarded by that flag.
	 */
	private TreeSet<SMAStarStateDecorator> activeNodes;

	private int nodeCount;

	private SMAStarStateDecorator root;
	
	@Override
	public State getBest() {
		return openSet.first();
	}
	
	/**
	 * Build a state tree and start filter nodes
	 */
	@Override
	public Solution schedule(SchedulingStateSpace stateSpace, AlgoParameters parameters) throws TimeOutException {
	
		this.stateSpace = stateSpace;
		this.parameters = parameters;
		this.LOG = stateSpace.LOG;
		this.nodeCount = 0;

		this.openSet = new TreeSet<SMAStarStateDecorator>();
		this.leafSet = new TreeSet<SMAStarStateDecorator>();
		
		if (this.parameters.useClosedList) {
			this.activeNodes = new TreeSet<SMAStarStateDecorator>(new Comparator<SMAStarStateDecorator>() {
				
				@Override
				public int compare(final SMAStarStateDecorator state0, final SMAStarStateDecorator state1) {
					if (state0.getFValue() != state1.getFValue()) {
						return state0.getFValue() - state1.getFValue();
					}
					
					return state0.compareTo(state1);
				}
			});
		}
		
		final SMAStarStateDecorator initialState = new SMAStarStateDecorator(stateSpace.generateInitialState());
		
		LOG.incTotalStatesCreated();

		onStart(initialState);
		
		// Main loop
		final long start = System.currentTimeMillis();
		boolean finished = false;
		while (!finished) {
			if (System.currentTimeMillis() - start >= parameters.timeout) {
				throw new TimeOutException();
			}
			finished = onNext();
		}
		
		if (this.goal == null) {
			return stateSpace.getListSchedule();
		}
		else {
			return this.goal.getSolution();
		}
	}

	@Override
	public void clearMemory() {
		// TODO Implement
	}
	
	public void onStart(final SMAStarStateDecorator startNode) {
		this.root = startNode;
		this.nodeCount++;
		this.openSet.add(this.root);
		this.leafSet.add(this.root);

		if (this.parameters.useClosedList) {
			this.activeNodes.add(this.root);
		}
	}
	
	public boolean onNext() {
		if (this.openSet.isEmpty()) {
			return true;
		}
		
		// Take the most promising node from the open set
		final SMAStarStateDecorator best = this.openSet.first();
		
		if (parameters.fValueHistory) {
			LOG.fValueHistory.update(best.getFValue());
		}
		
		// Stops when the best backed-up f exceeds the upper bound or is MAX_VALUE. In that case
		// goal stays null and the list schedule is returned.
		if (best.bestDescendantF <= stateSpace.getUpperBound() && best.bestDescendantF != Integer.MAX_VALUE) {
			if (stateSpace.isGoal(best)) {
				this.goal = best;
				System.out.println("SMA* found goal: " + this.goal.getFValue());
				return true;
			}
			
			// best is about to get a child in memory, so it is no longer a leaf
			if (best.numChildrenInMem == 0) {
				this.leafSet.remove(best);
			}
			
			// Get next best child and check it is not already in
			SMAStarStateDecorator newNode = best.nextChild();
			
			if (newNode != null) {
				LOG.incTotalStatesCreated();
				if (newNode.getDepth() >= this.maxNodes) {
					return true;
				}
				
				// Newnode may actually already be in closed list as well so check if we are using this optimisation
				// and do this here as a cost reduction
				
				if (this.parameters.useClosedList) {
					if (this.activeNodes.contains(newNode)) {
						this.LOG.incDuplicateStates();
						newNode.bestDescendantF = Integer.MAX_VALUE; // mark the duplicate as unreachable
						// The slot cost becomes MAX_VALUE so backup never picks the duplicate as
						// the minimum.
						best.childFCosts[newNode.childIndex] = Integer.MAX_VALUE;
						best.children[newNode.childIndex] = null;
						newNode = null;
						best.numChildrenInMem--;

					} else {
						this.activeNodes.add(newNode);
					}
				}
				
			}
			
			checkAndBackup(best);
			
			// A node with all children in memory leaves OPEN. removeNode puts it back when one of
			// its children is evicted.
			if (best.allInMemory()) { //discard best node and keep S
				this.openSet.remove(best);
				this.LOG.incStatesRemovedFromOpen();
			}
			
			if (best.numChildrenInMem == 0) {
				this.leafSet.add(best);
			}
			
			// Put the new leaf node in the set
			if (newNode == null) {
				return false;
			}
			this.leafSet.add(newNode);
			
			this.openSet.add(newNode);
			this.LOG.updateMaxStatesInOpen(this.openSet.size());
			this.nodeCount++;
			
			if (this.nodeCount > this.maxNodes) {
				// The chosen leaf may be the node just added.
				final SMAStarStateDecorator worst = this.leafSet.last();
				removeNode(worst);
			}
			
		}
		else {
			return true;
		}

		return false;
	}
	
	/**
	 * Runs only for completed nodes. Walks toward the root, raising each bestDescendantF to its
	 * minimum child cost and writing it into the parent's slot. It stops at the first node whose
	 * value does not rise.
	 */
	private void checkAndBackup(final SMAStarStateDecorator best) {
		if (best.isCompleted()) {
			final Queue<SMAStarStateDecorator> removed = new LinkedList<SMAStarStateDecorator>();
			
			SMAStarStateDecorator current = best;
			while (current != null && current.isCompleted()) {
			
				// -1 means no child cost has been seen, and an empty childFCosts leaves it that
				// way, which stops the walk. For example, costs {12, MAX_VALUE, 15} with
				// bestDescendantF 10 back up 12.
				int minSuccessorF = -1;
				for (final int f : current.childFCosts) {
					if (f < minSuccessorF || minSuccessorF == -1) {
						minSuccessorF = f;
					}
				}
				
				// Back up the minimum successor f value if it is larger than the current one
				if (minSuccessorF != -1 && minSuccessorF > current.bestDescendantF) {
					// OPEN members are removed before bestDescendantF changes and re-added after
					// the walk, because a TreeSet element must not change its ordering while
					// inside.
					if (this.openSet.contains(current)) {
						this.openSet.remove(current);
						
						current.bestDescendantF = minSuccessorF;
						// The root has no slot in a parent, so its value is never written upward.
						if (current.parent != null && current != this.root) {
							current.parent.childFCosts[current.childIndex] = minSuccessorF;
						}
						
						removed.add(current);
					} else {
						current.bestDescendantF = minSuccessorF;
						if (current.parent != null && current != this.root) {
							current.parent.childFCosts[current.childIndex] = minSuccessorF;
						}
					}
				} else {
					// No backup needed further up as the value remains the same
					break;
				}

				if (current != this.root) {
					current = current.parent;
				} else {
					current = null;	
				}
			}
			
			for (final SMAStarStateDecorator n : removed) {
				this.openSet.add(n);
			}
		}
	}
	
	/**
	 * Drops the whole subtree bottom-up. Null child slots return at once.
	 */
	private void removeNode(SMAStarStateDecorator worst) {
		
		if (worst == null) {
			return;
		}
		
		for (SMAStarStateDecorator sn : worst.children) {
			removeNode(sn);
		}
		
		// Remove the node from the open set
		this.openSet.remove(worst);
		this.LOG.incStatesRemovedFromOpen();
		this.leafSet.remove(worst);

		SMAStarStateDecorator worstParent = null;
		
		if (worst != this.root) {
			worstParent = worst.parent;
		}
		
		if (worstParent != null) {
			worstParent.childInMem[worst.childIndex] = false;
			worstParent.numChildrenInMem--;
			worstParent.children[worst.childIndex] = null;
			
			// With no children left, the parent is a leaf again and goes back to OPEN so the
			// branch can be expanded anew.
			if (worstParent.numChildrenInMem == 0) {
				this.leafSet.add(worstParent);
			}

			if (!this.openSet.contains(worstParent)) {
				this.openSet.add(worstParent);
			}
		}
		
		if (this.parameters.useClosedList) {
			this.activeNodes.remove(worst);
		}
		
		this.nodeCount--;
	}
}
