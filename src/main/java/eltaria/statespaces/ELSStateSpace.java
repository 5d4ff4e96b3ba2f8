package eltaria.statespaces;

import java.util.Collections;
import java.util.List;

import eltaria.common.AlgoParameters;
import eltaria.states.ELSState;
import eltaria.states.State;

import solrebex.schedule.TaskVertex;

/**
 * The exhaustive list scheduling state space: each child schedules one more ready task on one processor.
 */
public class ELSStateSpace extends SchedulingStateSpace {

	public ELSStateSpace(AlgoParameters parameters) {
		// One depth per scheduled task, plus the root.
		super(parameters, parameters.inputTaskGraph.sizeTasks() + 1);
	}

	private ELSStateSpace(ELSStateSpace toCopy) {
		super(toCopy);
	}

	@Override
	public SchedulingStateSpace copy() {
		return new ELSStateSpace(this);
	}

	@Override
	public State generateInitialState() {
		return new ELSState(this);
	}

	/**
	 * With -partial, the children of the next ready task; else the children of every ready task (only the first
	 * one of a fixed order), the same each call. Each task goes on every processor, or only on those that -pi
	 * and -normHighProc leave.
	 */
	@Override
	protected void addChildren(State state, List<State> children) {
		ELSState parent = (ELSState) state;
		List<TaskVertex> readyTasks;
		if (parameters.usePartialExpansion) {
			// With -partial, a state with no ready task left gives no children.
			if (!parent.hasNextReady()) {
				return;
			}
			readyTasks = Collections.singletonList(parent.getNextReady());
		} else {
			// With a fixed ready list, only its first task is expanded.
			readyTasks = parent.hasFixedReadyList() ? parent.getReadyList().subList(0, 1) : parent.getReadyList();
			// nextReadyTask is set to the ready list's size.
			parent.nextReadyTask = (byte) parent.getReadyList().size();
		}

		List<Byte> isomorphismProcs = parameters.pruneIsomorphicProcessors ? parent.processorIsomorphism() : null;
		int[] firstTaskIndexOnProc = parameters.pruneNormaliseHighestProcessor ? parent.getSchedule().getFirstTaskIndexOnProc() : null;
		for (TaskVertex task : readyTasks) {
			// Without -normHighProc every processor is tried.
			int highestProc = noOfProcs - 1;
			if (parameters.pruneNormaliseHighestProcessor) {
				highestProc = parent.getSchedule().normalisedHighestProc(task, firstTaskIndexOnProc);
				// Only processors 0 to highestProc, highestProc + 1 of noOfProcs, are tried for
				// this task.
				LOG.incStatesPrunedByNormalisedHighestProc(highestProc + 1, noOfProcs);
			}
			for (byte proc = 0; proc <= highestProc; proc++) {
				// With -pi, only processors in the isomorphism list are tried; null lets every
				// processor through.
				if (isomorphismProcs == null || isomorphismProcs.contains(proc)) {
					keepIfPromising(new ELSState(parent, proc, task, getUpperBound(), parameters), children);
				}
			}
		}
	}

	@Override
	protected boolean isComplete(State state) {
		return state.getDepth() == noOfTasks;
	}
}
