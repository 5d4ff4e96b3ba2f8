package eltaria.states.decorators;

import eltaria.common.Solution;
import eltaria.states.State;

/**
 * A node of the SMA* search tree: a state with its place in the tree, which of its children are in memory, and
 * the f-values backed up from them. Nodes are ordered by their best descendant's f-value, then deepest first.
 */
public class SMAStarStateDecorator implements State {

	private final State state;

	public SMAStarStateDecorator parent;
	public int childIndex;
	public final SMAStarStateDecorator[] children;
	/** The f-value of each child when it was last in memory (0 before it is first generated) */
	public final int[] childFCosts;
	/** Whether each child is in memory, or needs no place there (a duplicate, or no child at all) */
	public final boolean[] childInMem;
	public int numChildrenInMem;
	/** The lowest f-value that a goal under this node can have, as far as the search knows */
	public int bestDescendantF;

	/** The number of children, from the first, that were generated at least once */
	private int numGenerated;

	public SMAStarStateDecorator(State state) {
		this.state = state;
		int numChildren = state.numChildren();
		this.children = new SMAStarStateDecorator[numChildren];
		this.childFCosts = new int[numChildren];
		this.childInMem = new boolean[numChildren];
		// Before any child is generated, the best known bound is the node's own f-value.
		this.bestDescendantF = state.getFValue();
	}

	public State getState() {
		return state;
	}

	/**
	 * Generates the first child that is not in memory from the wrapped state; a child that the state does not
	 * give is no child and gets the largest f-value.
	 * 
	 * @return the new child, or null if every child is in memory
	 */
	@Override
	public SMAStarStateDecorator nextChild() {
		for (int i = 0; i < children.length; i++) {
			if (childInMem[i]) {
				continue;
			}
			// Marked before asking the state, so a slot with no child is passed over on later
			// calls too.
			childInMem[i] = true;
			// Slots are tried from the first, so this is one past the highest slot tried so far.
			numGenerated = Math.max(numGenerated, i + 1);

			State child = state.getChild(i);
			if (child == null) {
				// The largest f-value keeps a slot without a child from ever looking like the best
				// one.
				childFCosts[i] = Integer.MAX_VALUE;
				continue;
			}
			SMAStarStateDecorator node = new SMAStarStateDecorator(child);
			node.parent = this;
			node.childIndex = i;
			// A regenerated child keeps the larger of its own f-value and the one backed up
			// before; on first generation the stored 0 leaves its own f-value.
			node.bestDescendantF = Math.max(child.getFValue(), childFCosts[i]);
			childFCosts[i] = node.bestDescendantF;
			children[i] = node;
			numChildrenInMem++;
			return node;
		}
		return null;
	}

	/** @return true if every child was generated at least once */
	public boolean isCompleted() {
		// A child dropped from memory still counts as generated.
		return numGenerated == children.length;
	}

	public boolean allInMemory() {
		for (boolean inMemory : childInMem) {
			if (!inMemory) {
				return false;
			}
		}
		return true;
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
		return children.length;
	}

	@Override
	public State getChild(int childNo) {
		return children[childNo];
	}

	@Override
	public boolean isFullyExpanded() {
		return allInMemory();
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
		// Only other SMA* nodes can be compared.
		SMAStarStateDecorator node = (SMAStarStateDecorator) other;
		if (bestDescendantF != node.bestDescendantF) {
			return Integer.compare(bestDescendantF, node.bestDescendantF);
		}
		if (getDepth() != node.getDepth()) {
			// Deeper nodes come first: depth 5 compares as smaller than depth 3.
			return node.getDepth() - getDepth();
		}
		return state.compareTo(node.state);
	}
}
