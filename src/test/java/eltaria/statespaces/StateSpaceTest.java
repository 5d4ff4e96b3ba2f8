package eltaria.statespaces;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.Test;

import eltaria.common.AlgoParameters;
import eltaria.common.SolverTest;
import eltaria.states.AllocState;
import eltaria.states.State;

class StateSpaceTest {

	static AlgoParameters parameters(String graph, String procs, String... options) {
		return new AlgoParameters(SolverTest.join(new String[] {"AStarScheduler", "AOStateSpace", graph, procs, "-v", "0"}, options));
	}

	static int virtualEdges(SchedulingStateSpace space) {
		int count = 0;
		for (Iterator<?> it = space.graph.allVirtualEdgesIterator(); it.hasNext(); it.next()) {
			count++;
		}
		return count;
	}

	@Test
	void equivalentTasksAreMarkedOncePerGraph() {
		AOStateSpace space = new AOStateSpace(parameters(SolverTest.FORK_JOIN, "3", "-nodeEquivalence"));
		assertEquals(2, virtualEdges(space)); // tasks 2, 3 and 6 are equivalent
		SchedulingStateSpace copy = space.copy();
		assertEquals(2, virtualEdges(copy));
		assertNotSame(space.LOG, copy.LOG);
		assertEquals(0, virtualEdges(new AOStateSpace(parameters(SolverTest.FORK_JOIN, "3"))));
	}

	@Test
	void allocationBoundIsTheLargestOfTheChosenBounds() {
		AOStateSpace space = new AOStateSpace(parameters(SolverTest.RANDOM, "3", "-critPathWithLoad", "-loadWithAllIdle"));
		AllocState state = new AllocState(space);
		while (state.getDepth() < 4) {
			state = (AllocState) state.nextChild();
		}
		int critPath = new AllocState.AllocCritPathWithLoadBalanceBound().findLowerBound(state);
		int load = new AllocState.AllocProcLoadWithAllIdleTimeBound().findLowerBound(state);
		assertEquals(Math.max(critPath, load), space.allocBoundFinder.findLowerBound(state));

		AOStateSpace plain = new AOStateSpace(parameters(SolverTest.RANDOM, "3"));
		assertEquals(Math.max(new AllocState.AllocCritPathBound().findLowerBound(state),
				new AllocState.AllocProcLoad().findLowerBound(state)), plain.allocBoundFinder.findLowerBound(state));
	}

	@Test
	void childrenAboveTheUpperBoundArePrunedAndCounted() {
		AlgoParameters parameters = parameters(SolverTest.RANDOM, "2");
		AOStateSpace space = new AOStateSpace(parameters);
		parameters.heuristicSL = space.generateInitialState().getFValue();
		List<State> children = space.expandState(space.generateInitialState());
		assertTrue(children.stream().allMatch(c -> c.getFValue() <= parameters.heuristicSL));
		assertEquals(space.LOG.getTotalStatesCreated(), children.size() + space.LOG.getStatesPrunedByListScheduling());

		parameters.optBestSL2 = true;
		assertTrue(space.expandState(space.generateInitialState()).stream().allMatch(c -> c.getFValue() < parameters.heuristicSL));
	}

	@Test
	void allocationChildrenAreGivenByIndexAcrossCategories() {
		AOStateSpace space = new AOStateSpace(parameters(SolverTest.RANDOM, SolverTest.HETEROGENEOUS));
		AllocState root = new AllocState(space);
		assertEquals(1, ((AllocState) root.getChild(1)).getAllocationAsArray()[0] / 2); // a new partition of category 1
		assertNull(root.getChild(2));
	}
}
