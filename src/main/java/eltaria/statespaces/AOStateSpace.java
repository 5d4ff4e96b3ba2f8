package eltaria.statespaces;

import java.util.List;

import eltaria.common.AlgoParameters;
import eltaria.common.Allocation;
import eltaria.common.LibScheduleWrapper;
import eltaria.states.AllocState;
import eltaria.states.DuplicationAllocState;
import eltaria.states.DuplicationOrderState;
import eltaria.states.OrderState;
import eltaria.states.State;
import eltaria.states.lowerbound.LowerBoundAggregator;
import eltaria.states.lowerbound.LowerBoundFinder;

/**
 * The allocation-ordering state space: tasks are first allocated to processors (AllocState, or
 * DuplicationAllocState when tasks may be duplicated), then ordered on them (OrderState, DuplicationOrderState).
 * With -improveSchedule, only the allocation of the heuristic suite's schedule is ordered.
 */
public class AOStateSpace extends SchedulingStateSpace {

	/** The lower bound of allocation states, as the options choose */
	public final LowerBoundFinder<AllocState> allocBoundFinder;
	/** Whether a complete allocation leads on to its ordering */
	public boolean continueToOrdering = true;

	public AOStateSpace(AlgoParameters parameters) {
		// Depths: tasks times (processors + 1) with duplication, else times 2, plus one for the
		// root; 10 tasks on 4 processors give 51, or 21 without duplication.
		super(parameters, parameters.inputTaskGraph.sizeTasks() * (parameters.allowDuplication ? parameters.nOfProcs + 1 : 2) + 1);

		LowerBoundAggregator<AllocState> bounds = new LowerBoundAggregator<>();
		// The critical-path bound is always in; -critPathWithLoad swaps in its variant with load
		// balance.
		bounds.add(parameters.critPathWithLoad ? new AllocState.AllocCritPathWithLoadBalanceBound() : new AllocState.AllocCritPathBound());
		if (parameters.loadWithBothLevels) {
			bounds.add(new AllocState.AllocProcLoadWithTopAndBottomLevelBound());
		}
		if (parameters.loadWithAllIdle) {
			bounds.add(new AllocState.AllocProcLoadWithAllIdleTimeBound());
		}
		// The plain processor-load bound is added only when neither of the other load bounds is.
		if (!parameters.loadWithBothLevels && !parameters.loadWithAllIdle) {
			bounds.add(new AllocState.AllocProcLoad());
		}
		this.allocBoundFinder = bounds;
	}

	private AOStateSpace(AOStateSpace toCopy) {
		super(toCopy);
		this.allocBoundFinder = toCopy.allocBoundFinder;
		this.continueToOrdering = toCopy.continueToOrdering;
	}

	@Override
	public SchedulingStateSpace copy() {
		return new AOStateSpace(this);
	}

	@Override
	public State generateInitialState() {
		if (parameters.improveSchedule) {
			// With -improveSchedule the heuristic schedule must be a LibScheduleWrapper; any other
			// type fails the cast.
			Allocation allocation = new Allocation(((LibScheduleWrapper) parameters.heuristicSchedule).getSchedule());
			allocation.setStateSpace(this);
			return new OrderState(allocation);
		}
		return parameters.allowDuplication ? new DuplicationAllocState(this) : new AllocState(this);
	}

	/** All children of the state, counted per phase (0: allocation, 1: ordering) */
	@Override
	protected void addChildren(State state, List<State> children) {
		// nextChild can give null for a slot without a child; the loop goes on until the state
		// reports it is fully expanded.
		while (!state.isFullyExpanded()) {
			State child = state.nextChild();
			if (child != null) {
				// Both allocation state types count towards phase 0, every other state towards
				// phase 1.
				LOG.incStatesCreatedPerPhase(child instanceof AllocState || child instanceof DuplicationAllocState ? 0 : 1);
				keepIfPromising(child, children);
			}
		}
	}

	@Override
	protected boolean isComplete(State state) {
		if (state instanceof DuplicationOrderState) {
			return ((DuplicationOrderState) state).isCompleteOrdering();
		}
		// Each task takes one allocation and one ordering step, so a plain ordering is complete at
		// depth 2 × tasks.
		return state instanceof OrderState && state.getDepth() == 2 * noOfTasks;
	}
}
