/*
 * Tests the allocation/ordering state space on small graphs. Node equivalence is recorded as
 * virtual edges that a copy keeps. The allocation lower bound is the maximum of the bounds
 * selected by flags. Children whose f value passes the upper bound are dropped and counted as
 * pruned. Allocation children are indexed across processor categories. With duplication,
 * allocation offers slow processors, and ordering keeps copies apart. The helpers build
 * command-line parameters and write a four-task fork graph to a temporary directory, then allocate
 * it task by task from the last task down.
 */
package eltaria.statespaces;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import eltaria.common.AlgoParameters;
import eltaria.common.DuplicationAllocation;
import eltaria.common.SolverTest;
import eltaria.common.TransitiveClosure;
import eltaria.states.AllocState;
import eltaria.states.DuplicationAllocState;
import eltaria.states.DuplicationOrderState;
import eltaria.states.State;

class StateSpaceTest {

	/**
	 * The options are appended after the fixed scheduler, state space, graph, processor and
	 * verbosity arguments.
	 */
	static AlgoParameters parameters(String graph, String procs, String... options) {
		return new AlgoParameters(SolverTest.join(new String[] {"AStarScheduler", "AOStateSpace", graph, procs, "-v", "0"}, options));
	}

	static int virtualEdges(SchedulingStateSpace space) {
		int count = 0;
		// The iterator is advanced in the loop's update clause, so the body only counts.
		for (Iterator<?> it = space.graph.allVirtualEdgesIterator(); it.hasNext(); it.next()) {
			count++;
		}
		return count;
	}

	@Test
	void equivalentTasksAreMarkedOncePerGraph() {
		AOStateSpace space = new AOStateSpace(parameters(SolverTest.FORK_JOIN, "3", "-nodeEquivalence"));
		assertEquals(2, virtualEdges(space)); // tasks 2, 3 and 6 are equivalent
		// The copy keeps both virtual edges but gets its own LOG object.
		SchedulingStateSpace copy = space.copy();
		assertEquals(2, virtualEdges(copy));
		assertNotSame(space.LOG, copy.LOG);
		// Without -nodeEquivalence no virtual edges are added.
		assertEquals(0, virtualEdges(new AOStateSpace(parameters(SolverTest.FORK_JOIN, "3"))));
	}

	@Test
	void allocationBoundIsTheLargestOfTheChosenBounds() {
		AOStateSpace space = new AOStateSpace(parameters(SolverTest.RANDOM, "3", "-critPathWithLoad", "-loadWithAllIdle"));
		AllocState state = new AllocState(space);
		// Descends along each first child until four tasks are allocated.
		while (state.getDepth() < 4) {
			state = (AllocState) state.nextChild();
		}
		int critPath = new AllocState.AllocCritPathWithLoadBalanceBound().findLowerBound(state);
		int load = new AllocState.AllocProcLoadWithAllIdleTimeBound().findLowerBound(state);
		// With both flags set, the state space's bound finder must equal the larger of the two
		// flag-selected bounds.
		assertEquals(Math.max(critPath, load), space.allocBoundFinder.findLowerBound(state));

		// Without the flags the same state is bounded by the maximum of the plain critical-path
		// and processor-load bounds.
		AOStateSpace plain = new AOStateSpace(parameters(SolverTest.RANDOM, "3"));
		assertEquals(Math.max(new AllocState.AllocCritPathBound().findLowerBound(state),
				new AllocState.AllocProcLoad().findLowerBound(state)), plain.allocBoundFinder.findLowerBound(state));
	}

	@Test
	void childrenAboveTheUpperBoundArePrunedAndCounted() {
		AlgoParameters parameters = parameters(SolverTest.RANDOM, "2");
		AOStateSpace space = new AOStateSpace(parameters);
		// The upper bound is set to the root's own f value, so any child that costs more must be
		// pruned.
		parameters.heuristicSL = space.generateInitialState().getFValue();
		List<State> children = space.expandState(space.generateInitialState());
		assertTrue(children.stream().allMatch(c -> c.getFValue() <= parameters.heuristicSL));
		// Every state created during the expansion is either returned or counted as pruned.
		assertEquals(space.LOG.getTotalStatesCreated(), children.size() + space.LOG.getStatesPrunedByListScheduling());

		// With optBestSL2 set, children equal to the bound are dropped too, so only strictly lower
		// f values remain.
		parameters.optBestSL2 = true;
		assertTrue(space.expandState(space.generateInitialState()).stream().allMatch(c -> c.getFValue() < parameters.heuristicSL));
	}

	@Test
	void allocationChildrenAreGivenByIndexAcrossCategories() {
		AOStateSpace space = new AOStateSpace(parameters(SolverTest.RANDOM, SolverTest.HETEROGENEOUS));
		AllocState root = new AllocState(space);
		// The heterogeneous system has two processors per category, so processor 2 or 3 divided by
		// 2 gives category 1; only two root children exist, one per category.
		assertEquals(1, ((AllocState) root.getChild(1)).getAllocationAsArray()[0] / 2); // a new partition of category 1
		assertNull(root.getChild(2));

		AllocState fastInUse = (AllocState) ((AllocState) root.getChild(0)).getChild(1); // both fast processors in use
		// The existing comment counts three children: one for each fast processor already used,
		// plus one new slow processor.
		assertEquals(3, fastInUse.numChildren()); // each of them, and a new slow one
		// The third child puts its task on processor 2, the first processor of the slow category.
		assertEquals(2, ((AllocState) fastInUse.getChild(2)).getAllocationAsArray()[2]);
	}

	/** t0 sends to t2 and t3, t1 stands alone; duplication allocates the tasks from the last one */
	static AOStateSpace fork(Path dir, String procs) throws IOException {
		Path fork = Files.writeString(dir.resolve("Fork.dot"), "digraph g { t0 [Weight=2]; t1 [Weight=2]; t2 [Weight=2];"
				+ " t3 [Weight=2]; t0 -> t2 [Weight=1]; t0 -> t3 [Weight=1]; }");
		// -allowDuplication makes the initial state a DuplicationAllocState, which allocate casts
		// to.
		return new AOStateSpace(parameters(fork.toString(), procs, "-allowDuplication"));
	}

	/** Allocates t3, t2, t1, t0 in turn to the given fast processors, the last one of each as its partition */
	@SafeVarargs
	static DuplicationAllocState allocate(AOStateSpace space, List<Integer>... procs) {
		DuplicationAllocState state = (DuplicationAllocState) space.generateInitialState();
		for (int i = 0; i < procs.length; i++) {
			// Task indices run noOfTasks-1 down to 0 (t3, t2, t1, t0); the last processor in each
			// list is passed separately from the full list.
			state = state.growState(space.noOfTasks - 1 - i, 0, procs[i].get(procs[i].size() - 1), procs[i]);
		}
		return state;
	}

	@Test
	void duplicationOffersTheSlowProcessorsPastTheChildProcessors(@TempDir Path dir) throws IOException {
		AOStateSpace space = fork(dir, SolverTest.HETEROGENEOUS);
		// t0's children on both fast processors, or on one with t1 on the other
		for (DuplicationAllocState state : List.of(allocate(space, List.of(0), List.of(1), List.of(0)),
				allocate(space, List.of(0), List.of(0), List.of(1)))) {
			Set<Integer> t0Procs = new HashSet<>();
			// nextChild returns null once the children are exhausted; every processor that any
			// child gives t0 is gathered.
			for (State child = state.nextChild(); child != null; child = state.nextChild()) {
				t0Procs.addAll(((DuplicationAllocState) child).getAllocationAsArray()[0]);
			}
			// In both layouts slow processor 2 must be among t0's options.
			assertTrue(t0Procs.contains(2), t0Procs.toString()); // the first slow processor
		}
	}

	@Test
	void duplicateCopiesStayApartInTheOrderingPhase(@TempDir Path dir) throws IOException {
		AOStateSpace space = fork(dir, "2");
		// both give the copies' processors 0 1 0 1 0 in task order: t0 on 0 and 1, or t1 on 1 and 0
		DuplicationAllocState t0Twice = allocate(space, List.of(0), List.of(1), List.of(0), List.of(0, 1));
		DuplicationAllocState t1Twice = allocate(space, List.of(0), List.of(1), List.of(1, 0), List.of(0));
		DuplicationOrderState ordering = new DuplicationOrderState(t0Twice);
		// The two states give the same processor sequence, yet the ordering states must not
		// compare equal.
		assertTrue(ordering.compareTo(new DuplicationOrderState(t1Twice)) != 0);
		// toString shows only the f value.
		assertEquals("f: " + ordering.getFValue(), ordering.toString());

		// copies 0 and 1 are t0's, copy 4 is t3's
		TransitiveClosure closure = new TransitiveClosure(space.graph, new DuplicationAllocation(t0Twice));
		assertTrue(closure.isReachable(0, 4) && closure.isReachable(1, 4));
	}
}
