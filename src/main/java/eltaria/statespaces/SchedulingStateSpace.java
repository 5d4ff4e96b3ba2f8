package eltaria.statespaces;

import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.List;

import eltaria.common.AlgoParameters;
import eltaria.common.LibScheduleWrapper;
import eltaria.common.Log;
import eltaria.common.NodeEquivalenceAnalyser;
import eltaria.common.Schedule;
import eltaria.common.TargetSystem;
import eltaria.states.State;
import eltaria.states.decorators.RBFSStateDecorator;
import eltaria.states.decorators.SMAStarStateDecorator;

import solrebex.schedule.CommEdge;
import solrebex.schedule.TaskGraph;
import solrebex.schedule.TaskVertex;

/**
 * The state space of a scheduling problem: the task graph and target system of the parameters, the initial
 * state, the children of each state, and the goal states. Children that cannot lead to a schedule shorter than
 * the heuristic schedule are pruned.
 */
public abstract class SchedulingStateSpace {

	public TaskGraph<TaskVertex, CommEdge<TaskVertex>> graph;
	/** The tasks of the graph, by index */
	public final TaskVertex[] tasks;
	public final int noOfTasks;
	public final int noOfProcs;
	public final TargetSystem targetSystem;
	public final AlgoParameters parameters;
	public final Log LOG;
	/** The f-value of the last state expanded at each depth */
	public final int[] bestFValuePerDepth;

	/**
	 * @param depths the number of depths that states of this space can have
	 */
	protected SchedulingStateSpace(AlgoParameters parameters, int depths) {
		this.parameters = parameters;
		this.graph = parameters.inputTaskGraph;
		// With BasicTaskGraph, this array holds the tasks in index order.
		this.tasks = Iterables.toArray(graph.tasks(), TaskVertex.class);
		this.noOfTasks = tasks.length;
		this.noOfProcs = parameters.nOfProcs;
		this.targetSystem = parameters.targetSystem;
		// One slot per depth, so no state may be deeper than depths - 1.
		this.bestFValuePerDepth = new int[depths];
		this.LOG = new Log(this);

		// Equivalence analysis runs only when the space is first built; copies share the analysed
		// graph.
		if (parameters.pruneEquivalentTasks) {
			NodeEquivalenceAnalyser.analyse(graph);
		}
	}

	/** The same problem, with a log of its own */
	protected SchedulingStateSpace(SchedulingStateSpace toCopy) {
		this.parameters = toCopy.parameters;
		this.graph = toCopy.graph;
		this.tasks = toCopy.tasks;
		this.noOfTasks = toCopy.noOfTasks;
		this.noOfProcs = toCopy.noOfProcs;
		this.targetSystem = toCopy.targetSystem;
		// The per-depth f-values are shared between a space and its copies, not copied.
		this.bestFValuePerDepth = toCopy.bestFValuePerDepth;
		// Each copy counts its own states.
		this.LOG = new Log(this);
	}

	/** @return the same problem with a log of its own, for a parallel search worker */
	public abstract SchedulingStateSpace copy();

	public abstract State generateInitialState();

	/** @return the children of the state that can still lead to a schedule shorter than the upper bound */
	public List<State> expandState(State state) {
		List<State> children = new ArrayList<>();
		addChildren(state, children);
		LOG.printRunningOutput(LOG.getMaxStatesInOpen(), state.getDepth(), bestFValuePerDepth);
		return children;
	}

	/** Creates the next children of the state, each passed to {@link #keepIfPromising} */
	protected abstract void addChildren(State state, List<State> children);

	/**
	 * Counts the child as created, and keeps it if its f-value is below the upper bound (or equal to it, unless
	 * -bestSLOpt2); else counts why it was pruned.
	 */
	protected void keepIfPromising(State child, List<State> children) {
		LOG.incTotalStatesCreated();
		int f = child.getFValue();
		// With an upper bound of 100, f 99 is kept, f 100 is kept unless -bestSLOpt2, and f 101 is
		// pruned.
		if (f < getUpperBound() || (f == getUpperBound() && !parameters.optBestSL2)) {
			children.add(child);
		} else if (f == Integer.MAX_VALUE) { // how ELSState marks a state with an equivalent schedule
			LOG.incStatesPrunedByEquivalentSchedule();
		} else {
			LOG.incStatesPrunedByListScheduling();
		}
	}

	public boolean isGoal(State state) {
		// Decorators are unwrapped, so isComplete always sees the scheduling state itself.
		if (state instanceof RBFSStateDecorator) {
			return isGoal(((RBFSStateDecorator) state).getState());
		}
		if (state instanceof SMAStarStateDecorator) {
			return isGoal(((SMAStarStateDecorator) state).getState());
		}
		return isComplete(state);
	}

	/** @return true if the state is a complete schedule */
	protected abstract boolean isComplete(State state);

	/** @return the length of the heuristic schedule */
	public int getUpperBound() {
		return parameters.heuristicSL;
	}

	/** @return the heuristic schedule */
	public Schedule getListSchedule() {
		// A library schedule is wrapped in a new Schedule on each call.
		if (parameters.heuristicSchedule instanceof LibScheduleWrapper) {
			return new Schedule(((LibScheduleWrapper) parameters.heuristicSchedule).getSchedule(), this);
		}
		// Any other heuristic schedule must already be a Schedule.
		return (Schedule) parameters.heuristicSchedule;
	}
}
