package eltaria.states;

import gnu.trove.list.array.TIntArrayList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import eltaria.common.Allocation;
import eltaria.common.Schedule;
import eltaria.common.Solution;
import eltaria.common.TransitiveClosure;

import solrebex.schedule.CommEdge;
import solrebex.schedule.TaskGraph;
import solrebex.schedule.TaskVertex;

/**
 * Search state for the ordering phase of a fixed allocation. Each child appends one ready task to
 * the order of the current active processor, and processors take turns round-robin, skipping those
 * with nothing left to order.
 */
public class OrderState extends AOState {

	/**
	 * The allocation refers to the allocation phase that leads to this ordering
	 * phase.
	 */
	private Allocation allocation;

	/**
	 * Contains an array of computational weights for each active processor, and
	 * in particular for those tasks, which have not been ordered yet.
	 */
	private int[] unorderedWeightForActiveProc;

	/**
	 * Contains the ordering for each active processor.
	 */
	private TIntArrayList[] orderingForActiveProc;

	/**
	 * Contains the start time for each task. For those tasks, which are not part
	 * of the ordering yet, a value of -1 holds.
	 */
	private int[] estimatedStartTimeForTask;

	/**
	 * Used for estimated start times and ranks of tasks that have not been
	 * ordered yet.
	 */
	private static final int UNORDERED = -1;

	/**
	 * Each child gets its own copy of this, because growState adds ordering edges to it.
	 */
	private TransitiveClosure transitiveClosure;

	/**
	 * Contains for each active processor all tasks that can be ordered next.
	 */
	private List<TaskVertex>[] readyTasksForActiveProc;

	/**
	 * Contains the index of the next ready task on the next processor that is
	 * scheduled for the next child, if {@link AOState#nextChild()} is called.
	 */
	private int nextReadyTask;

	/**
	 * The active processor whose next task the children of this state choose.
	 */
	private int nextActiveProc;

	private int numTasksOrdered;

	/**
	 * When true for a processor, its ready list is already sorted, so only the first ready task is
	 * expanded.
	 */
	public boolean[] fixedOrderForActiveProc;
	private boolean fixedOrderAtLeastOnce;

	public Allocation getAllocation() {
		return allocation;
	}

	public OrderState(AllocState _allocState) {
		this(new Allocation(_allocState));
	}

	/**
	 * Creates a new {@link OrderState} belonging to a given allocation phase.
	 * 
	 * @param alloc
	 *          The allocation phase.
	 */
	public OrderState(Allocation alloc) {
		this.allocation = alloc;
		this.unorderedWeightForActiveProc = allocation.getTotalComputationalWeights();
		this.estimatedStartTimeForTask = new int[allocation.stateSpace.noOfTasks];
		Arrays.fill(estimatedStartTimeForTask, UNORDERED);
		this.orderingForActiveProc = new TIntArrayList[allocation.numActiveProcs];
		for (int i = 0; i < orderingForActiveProc.length; i++) {
			orderingForActiveProc[i] = new TIntArrayList();
		}
		transitiveClosure = new TransitiveClosure(allocation.stateSpace.graph);
		readyTasksForActiveProc = new List[allocation.numActiveProcs];
		for (int i = 0; i < readyTasksForActiveProc.length; i++) {
			readyTasksForActiveProc[i] = new ArrayList<TaskVertex>();
		}
		fixedOrderForActiveProc = new boolean[allocation.numActiveProcs];

		// A task is not free if it is reachable from another task on the same
		// processor.
		boolean[] notFree = new boolean[allocation.stateSpace.noOfTasks];
		// A task skipped here is reachable from an earlier same-processor task, which already
		// marked all of its same-processor descendants.
		for (int i = 0; i < allocation.stateSpace.noOfTasks; i++) {
			if (notFree[i]) {
				continue;
			}
			BitSet reachable = this.transitiveClosure.reachableFrom(i);
			for (int j = reachable.nextSetBit(0); j >= 0; j = reachable.nextSetBit(j + 1)) {
				if (i != j && allocation.taskToProc[i] == allocation.taskToProc[j]) {
					notFree[j] = true;
				}
			}
		}

		for (int i = 0; i < allocation.stateSpace.noOfTasks; i++) {
			if (!notFree[i]) {
				readyTasksForActiveProc[allocation.getActiveProcIndexForTask(i)].add(allocation.stateSpace.tasks[i]);
			}
		}

		ArrayList<TaskVertex> dummyList = new ArrayList<>(0);
		if (allocation.stateSpace.parameters.pruneFixedOrderExpansion) {
			for (int i = 0; i < allocation.numActiveProcs; i++) {
				// The empty list never equals a non-empty ready list, so every processor with two
				// or more ready tasks is checked.
				fixedOrderReadyList(i, readyTasksForActiveProc[i], dummyList);
			}
		}
		// Initialize the pointers to start with the first ready task on the first
		// processor.
		nextReadyTask = 0;
		nextActiveProc = 0;

		// Set fValue to the one that was calculated in the allocation phase.
		this.fValue = alloc.fValue;
		this.numTasksOrdered = 0;
	}

	/**
	 * Constructs a copy of a given object.
	 * 
	 * @param copy
	 */
	public OrderState(OrderState copy) {
		allocation = copy.allocation;
		unorderedWeightForActiveProc = Arrays.copyOf(copy.unorderedWeightForActiveProc, copy.unorderedWeightForActiveProc.length);
		transitiveClosure = new TransitiveClosure(copy.transitiveClosure);
		estimatedStartTimeForTask = Arrays.copyOf(copy.estimatedStartTimeForTask, copy.estimatedStartTimeForTask.length);
		orderingForActiveProc = new TIntArrayList[copy.orderingForActiveProc.length];
		for (int i = 0; i < orderingForActiveProc.length; i++) {
			orderingForActiveProc[i] = new TIntArrayList(copy.orderingForActiveProc[i]);
		}
		// Only the array is copied, so the lists are shared with the parent. A child must replace
		// a list before changing it, as growState does.
		readyTasksForActiveProc = Arrays.copyOf(copy.readyTasksForActiveProc, copy.readyTasksForActiveProc.length);
		nextReadyTask = copy.nextReadyTask;
		nextActiveProc = copy.nextActiveProc;
		fValue = copy.fValue;
		numTasksOrdered = copy.numTasksOrdered;
		fixedOrderForActiveProc = Arrays.copyOf(copy.fixedOrderForActiveProc, copy.fixedOrderForActiveProc.length);
		fixedOrderAtLeastOnce = copy.fixedOrderAtLeastOnce;
	}

	@Override
	public int getFValue() {
		return this.fValue;
	}

	/**
	 * Orders by allocation first, then by task start times in index order. The result is 0 only
	 * for the same allocation with identical start times.
	 */
	@Override
	protected int compare(State other) {
		OrderState so = (OrderState) other;
		if (!allocation.equals(so.allocation)) {
			return allocation.compareTo(so.allocation);
		}
		for (int i = 0; i < estimatedStartTimeForTask.length; i++) {
			if (estimatedStartTimeForTask[i] != so.estimatedStartTimeForTask[i]) {
				return estimatedStartTimeForTask[i] - so.estimatedStartTimeForTask[i];
			}
		}
		return 0;
	}

	@Override
	public int getDepth() {
		// The allocation phase takes one level per task, so ordering depths begin at noOfTasks.
		return allocation.stateSpace.noOfTasks + numTasksOrdered;
	}

	@Override
	public int numChildren() {
		if (this.isFullyExpanded()) {
			return 0;
		} else {
			// With a fixed order only the first ready task is expanded.
			if (fixedOrderForActiveProc[nextActiveProc]) {
				return 1;
			} else {
				return readyTasksForActiveProc[nextActiveProc].size();
			}
		}
	}

	@Override
	public State getChild(int index) {
		// Positions at or past numChildren() yield null, so under a fixed order only position 0
		// gives a child.
		if (index >= numChildren()) {
			return null;
		}
		return this.growState(index);
	}

	@Override
	public State nextChild() {
		if (isFullyExpanded()) {
			return null;
		}
		int readyTask = nextReadyTask;
		// Only this cursor moves; isFullyExpanded stops it at the list size, or after the first
		// child under a fixed order.
		nextReadyTask += 1;
		return this.growState(readyTask);
	}

	/**
	 * Returns a newly grown child of the current object which includes the next
	 * task as defined in readyTask
	 * 
	 * @param readyTaskId
	 *          The id of the readyTask to be included in the newly created child.
	 * @return A newly grown child of the current object.
	 */
	public OrderState growState(int readyTaskId) {
		if (readyTaskId >= readyTasksForActiveProc[nextActiveProc].size()) {
			throw new RuntimeException("Invalid task ID");
		}

		OrderState child = new OrderState(this);
		// The child starts expanding its own children from the first ready task.
		child.nextReadyTask = 0;
		// Replaces the shared list before removing, so the parent's ready list stays intact.
		child.readyTasksForActiveProc[nextActiveProc] = new ArrayList<>(child.readyTasksForActiveProc[nextActiveProc]);
		child.readyTasksForActiveProc[nextActiveProc].remove(readyTaskId);
		// Read from the parent's list, which still holds the task at readyTaskId.
		TaskVertex task = readyTasksForActiveProc[nextActiveProc].get(readyTaskId);
		int proc = allocation.taskToProc[task.index()];
		int procSpeed = allocation.stateSpace.targetSystem.getProcSpeed(proc);

		child.orderingForActiveProc[nextActiveProc].add(task.index());
		child.numTasksOrdered++;
		// The new total weight of unordered tasks equals the weight of the parent
		// minus the weight of the scheduled task.
		child.unorderedWeightForActiveProc[nextActiveProc] -= task.weight() * procSpeed;
		// The task was just appended, so its rank is the last position.
		child.updateEESTAndFValue(task, child.orderingForActiveProc[nextActiveProc].size() - 1);
		// If the introduction of ordering edges is enabled, edges are added from
		// the ordered task to all unordered tasks on the same processor.
		if (allocation.stateSpace.parameters.useOrderingEdges) {
			for (int i = 0; i < allocation.stateSpace.noOfTasks; i++) {
				if (allocation.getActiveProcIndexForTask(i) == nextActiveProc && child.estimatedStartTimeForTask[i] == UNORDERED) {
					child.transitiveClosure.newEdge(task.index(), i);
				}
			}
		}
		// Move to the next active processor, skipping processors without
		// unordered tasks.
		do {
			// Stops after one full cycle at the current processor, even if every processor has no
			// unordered weight left.
			child.nextActiveProc = (child.nextActiveProc + 1) % allocation.numActiveProcs;
		} while (unorderedWeightForActiveProc[child.nextActiveProc] == 0 && child.nextActiveProc != nextActiveProc);

		// Find all nodes that are ready to be scheduled.
		// Ready nodes are those nodes which do not have any (indirect) precedence
		// constraints with any other ready node.
		boolean[] notFree = child.findNotFreeTasks();

		List<TaskVertex> newReadyTasks = new ArrayList<>(allocation.stateSpace.noOfTasks - numTasksOrdered);
		for (int i = 0; i < allocation.stateSpace.noOfTasks; i++) {
			if (!notFree[i] && allocation.getActiveProcIndexForTask(i) == child.nextActiveProc && child.estimatedStartTimeForTask[i] == UNORDERED) {
				newReadyTasks.add(allocation.stateSpace.tasks[i]);
			}
		}

		if (allocation.stateSpace.parameters.pruneFixedOrderExpansion) {
			// Passing the old list lets an unchanged ready set, in the same order, keep its
			// previous fixed-order flag.
			child.fixedOrderReadyList(child.nextActiveProc, newReadyTasks, child.readyTasksForActiveProc[child.nextActiveProc]);
		}
		child.readyTasksForActiveProc[child.nextActiveProc] = newReadyTasks;
		return child;
	}

	/**
	 * Marks unordered tasks of the current processor that are reachable from another unordered
	 * task on that processor. Only unmarked ones may be ordered next.
	 */
	private boolean[] findNotFreeTasks() {
		boolean[] notFree = new boolean[allocation.stateSpace.noOfTasks];
		for (int i = 0; i < allocation.stateSpace.noOfTasks; i++) {
			if (notFree[i]) {
				continue;
			}
			if (allocation.getActiveProcIndexForTask(i) != nextActiveProc || estimatedStartTimeForTask[i] != UNORDERED) {
				continue;
			}
			BitSet reachable = this.transitiveClosure.reachableFrom(i);
			for (int j = reachable.nextSetBit(0); j >= 0; j = reachable.nextSetBit(j + 1)) {
				if (i != j && allocation.getActiveProcIndexForTask(j) == nextActiveProc
						&& estimatedStartTimeForTask[j] == UNORDERED) {
					notFree[j] = true;
				}
			}
		}
		return notFree;
	}

	@Override
	public boolean isFullyExpanded() {
		boolean isFullyExpanded = false;
		// An empty ready list, for example once every task is ordered, leaves no children.
		if (readyTasksForActiveProc[nextActiveProc].isEmpty()) {
			isFullyExpanded = true;
		} else if (nextReadyTask >= readyTasksForActiveProc[nextActiveProc].size()) {
			isFullyExpanded = true;
		} else if (fixedOrderForActiveProc[nextActiveProc] && nextReadyTask > 0) {
			isFullyExpanded = true;
		}
		return isFullyExpanded;
	}

	@Override
	public Solution getSolution() {
		// At a goal every task has a start time of at least 0; otherwise nextMinIndex could stay
		// -1.
		if (!allocation.stateSpace.isGoal(this)) {
			return null;
		}
		int[] startTimesCopy = Arrays.copyOf(estimatedStartTimeForTask, estimatedStartTimeForTask.length);
		Schedule schedule = new Schedule(allocation.stateSpace);
		for (int i = 0; i < allocation.stateSpace.noOfTasks; i++) {
			// Repeated minimum search adds tasks in start-time order. Ties go to the lower index
			// because of the strict comparison.
			int nextMin = Integer.MAX_VALUE;
			int nextMinIndex = -1;
			for (int j = 0; j < startTimesCopy.length; j++) {
				if (startTimesCopy[j] >= 0 && startTimesCopy[j] < nextMin) {
					nextMin = startTimesCopy[j];
					nextMinIndex = j;
				}
			}
			// Marks the task as taken so the next pass skips it.
			startTimesCopy[nextMinIndex] = -1;
			int taskID = nextMinIndex;
			schedule.scheduleTaskOnProc(allocation.stateSpace.tasks[taskID], allocation.taskToProc[taskID]);
		}
		return schedule;
	}

	@Override
	public void clear() {
		nextReadyTask = 0;
	}

	/**
	 * Method to update the estimated start time and the F-value of a completely
	 * scheduled task. The first parameter is a scheduled task whose EEST (and
	 * subsequently also F-Value) might have changed (due to the scheduling of its
	 * parent). The second parameter contains the rank of the task on its
	 * processor.
	 * 
	 * @param task
	 *          the newly scheduled task
	 * @param rankOnProc
	 *          the rank of the newly scheduled task on its processor
	 */
	private void updateEESTAndFValue(TaskVertex task, int rankOnProc) {
		int proc = allocation.taskToProc[task.index()];
		int procSpeed = allocation.stateSpace.targetSystem.getProcSpeed(proc);

		// First we determine the new EEST of the task.
		int candidateEEST = 0;
		TIntArrayList tasksOnProc = orderingForActiveProc[allocation.getActiveProcIndexForTask(task.index())];
		int procFinishTime = 0;
		// The task cannot start before its predecessor in the processor order finishes.
		if (rankOnProc > 0) {
			int prevTaskID = tasksOnProc.get(rankOnProc - 1);
			procFinishTime = estimatedStartTimeForTask[prevTaskID] + allocation.stateSpace.tasks[prevTaskID].weight() * procSpeed;
		}
		candidateEEST = procFinishTime;
		for (TaskVertex parent : allocation.stateSpace.graph.parents(task)) {
			int parentProc = allocation.taskToProc[parent.index()];
			int parentProcSpeed = allocation.stateSpace.targetSystem.getProcSpeed(parentProc);
			int parentStartTime = estimatedStartTimeForTask[parent.index()];
			int parentFinishTime = UNORDERED;
			// A parent not yet ordered uses its allocated top level as an estimated start.
			if (parentStartTime == UNORDERED) {
				parentFinishTime = allocation.allocatedTopLevels[parent.index()] + parent.weight() * parentProcSpeed;
			} else {
				parentFinishTime = parentStartTime + parent.weight() * parentProcSpeed;
			}
			int commSpeed = allocation.stateSpace.targetSystem.getCommSpeedForProcs(parentProc, proc);
			// Data arrival example: parent finish 10, edge weight 3, comm speed 2 gives 10 + 6 =
			// 16. The cost is 0 on the same processor.
			int commCost = parentProc == proc ? 0
					: allocation.stateSpace.graph.edgeBetween(parent, task).weight() * commSpeed;
			int drt = parentFinishTime + commCost;
			candidateEEST = Math.max(candidateEEST, drt);
		}

		// Now we update the EEST and, if it is necessary, the F-Value.
		int oldEEST = estimatedStartTimeForTask[task.index()];
		estimatedStartTimeForTask[task.index()] = candidateEEST;
		int candidateFValue = 0;
		int scheduledCriticalPath = estimatedStartTimeForTask[task.index()]
				+ allocation.allocatedBottomLevels[task.index()];
		candidateFValue = scheduledCriticalPath;
		// Only the last ordered task on the processor is followed by all remaining unordered work.
		// For example, start 5, weight 2, speed 1 and unordered weight 8 give 15.
		if (rankOnProc == tasksOnProc.size() - 1) {
			int procWeight = estimatedStartTimeForTask[task.index()] + task.weight() * procSpeed
					+ unorderedWeightForActiveProc[allocation.getActiveProcIndexForTask(task.index())];
			candidateFValue = Math.max(candidateFValue, procWeight);
		}
		// The f-value never decreases, because it keeps the largest bound seen.
		fValue = Math.max(fValue, candidateFValue);
		// Once the upper bound is exceeded, propagation to later tasks is skipped.
		if (fValue > allocation.stateSpace.getUpperBound()) {
			return;
		}

		// We only need to check the children of a scheduled node if the EEST of the
		// task has changed. If it has not changed, this has not impact on the
		// children (and nodes scheduled on the same processor after this task)
		if (oldEEST != candidateEEST) {
			// Now we check all the children of the scheduled task which have already
			// been ordered.
			Iterator<TaskVertex> it = allocation.stateSpace.graph.childrenIterator(task);
			while (it.hasNext()) {
				TaskVertex child = it.next();
				if (estimatedStartTimeForTask[child.index()] != UNORDERED) {
					TIntArrayList childProc = orderingForActiveProc[allocation.getActiveProcIndexForTask(child.index())];
					int childRank = -1;
					for (int i = 0; i < childProc.size(); i++) {
						if (childProc.get(i) == child.index()) {
							childRank = i;
						}
					}
					// Recursion only continues while start times change, through ordered children
					// and the next task on the processor.
					updateEESTAndFValue(child, childRank);
				}
			}

			// The next scheduled task on the same processor has to be updated as well.
			if (rankOnProc < tasksOnProc.size() - 1) {
				updateEESTAndFValue(allocation.stateSpace.tasks[orderingForActiveProc[allocation.getActiveProcIndexForTask(task
						.index())].get(rankOnProc + 1)], rankOnProc + 1);
			}
		}
	}

	/*
	 * Methods for fixed-order-expansion
	 */
	/**
	 * Checks whether the order of the ready tasks is fixed. If so, the list of
	 * ready tasks is sorted.
	 * 
	 * @param proc
	 *          the index of the active processor on which the ready tasks are
	 *          scheduled
	 * @param readyTasks
	 *          the list of ready tasks
	 * @param oldReadyTasks
	 *          the previous list of ready tasks of this processor
	 */
	private void fixedOrderReadyList(int proc, List<TaskVertex> readyTasks, List<TaskVertex> oldReadyTasks) {
		if (readyTasks.equals(oldReadyTasks)) {
			return;
		}
		// With fewer than two ready tasks there is no order to fix.
		if (readyTasks.size() <= 1) {
			fixedOrderForActiveProc[proc] = false;
			return;
		}
		fixedOrderForActiveProc[proc] = false;
		boolean fixedOrderOK = true;

		// All ready tasks must have at most one parent and at most one child, and
		// these must be common to all of them.
		// If these criteria hold, the order of the ready tasks is fixed and can be
		// sorted
		// WLOG in ascending order of their data arrival time.
		TaskVertex commonChild = null;
		TaskVertex commonParent = null;
		// fork is set when ready tasks share a parent, and join when they share a child. Each
		// ready task has at most one of each.
		boolean fork = false;
		boolean join = false;
		TaskGraph<TaskVertex, CommEdge<TaskVertex>> graph = allocation.stateSpace.graph;
		for (TaskVertex readyTask : readyTasks) {
			if (graph.inDegree(readyTask) > 1) {
				fixedOrderOK = false;
				break;
			}
			int noOfChilds = graph.outDegree(readyTask);
			if (noOfChilds > 1) {
				fixedOrderOK = false;
				break;
			}
			if (noOfChilds == 1) {
				join = true;
				TaskVertex child = graph.childrenIterator(readyTask).next();
				if (child != commonChild) {
					if (commonChild != null) {
						fixedOrderOK = false;
						break;
					}
					commonChild = child;
				}
			}
			int noOfParents = graph.inDegree(readyTask);
			if (noOfParents > 1) {
				fixedOrderOK = false;
				break;
			} else if (noOfParents == 1) {
				fork = true;
				TaskVertex parent = graph.parentsIterator(readyTask).next();
				if (parent != commonParent) {
					if (commonParent != null) {
						fixedOrderOK = false;
						break;
					}
					commonParent = parent;
				}
			}
		}

		if (fixedOrderOK) {
			// If the ordering is fixed, sort the tasks.
			Collections.sort(readyTasks, new Comparator<TaskVertex>() {
				@Override
				public int compare(TaskVertex task0, TaskVertex task1) {
					// Compare EDRT
					int inEdgeCost0 = 0;
					int inEdgeCost1 = 0;
					if (graph.inDegree(task0) == 1) {
						TaskVertex parent0 = graph.parentsIterator(task0).next();

						int parent0ProcSpeed = allocation.stateSpace.targetSystem
								.getProcSpeed(allocation.taskToProc[parent0.index()]);
						int parent0CommSpeed = allocation.stateSpace.targetSystem.getCommSpeedForProcs(
								allocation.taskToProc[parent0.index()], allocation.taskToProc[task0.index()]);
						// An unordered parent counts as starting at 0. Example: start 4, parent
						// weight 3, speed 1, edge 2, comm speed 2 gives 4 + 3 + 4 = 11.
						inEdgeCost0 = (estimatedStartTimeForTask[parent0.index()] != UNORDERED
								? estimatedStartTimeForTask[parent0.index()] : 0)
								+ parent0.weight() * parent0ProcSpeed
								+ graph.edgeBetween(parent0, task0).weight() * parent0CommSpeed;
					}
					if (graph.inDegree(task1) == 1) {
						TaskVertex parent1 = graph.parentsIterator(task1).next();
						int parent1ProcSpeed = allocation.stateSpace.targetSystem
								.getProcSpeed(allocation.taskToProc[parent1.index()]);
						int parent1CommSpeed = allocation.stateSpace.targetSystem.getCommSpeedForProcs(
								allocation.taskToProc[parent1.index()], allocation.taskToProc[task1.index()]);
						inEdgeCost1 = (estimatedStartTimeForTask[parent1.index()] != UNORDERED
								? estimatedStartTimeForTask[parent1.index()] : 0)
								+ parent1.weight()
								* parent1ProcSpeed
								+ graph.edgeBetween(parent1, task1).weight()
								* parent1CommSpeed;
					}

					if (inEdgeCost0 != inEdgeCost1) {
						return inEdgeCost0 - inEdgeCost1;
					}

					// Compare outgoing edge costs
					int outEdgeCost0 = 0;
					int outEdgeCost1 = 0;
					if (graph.outDegree(task0) == 1) {
						TaskVertex child = graph.childrenIterator(task0).next();
						int childCommSpeed = allocation.stateSpace.targetSystem.getCommSpeedForProcs(
								allocation.taskToProc[task0.index()], allocation.taskToProc[child.index()]);
						outEdgeCost0 = graph.edgeBetween(task0, child).weight() * childCommSpeed;
					}
					if (graph.outDegree(task1) == 1) {
						TaskVertex child = graph.childrenIterator(task1).next();
						int childCommSpeed = allocation.stateSpace.targetSystem.getCommSpeedForProcs(
								allocation.taskToProc[task1.index()], allocation.taskToProc[child.index()]);
						outEdgeCost1 = graph.edgeBetween(task1, child).weight() * childCommSpeed;
					}
					if (outEdgeCost0 != outEdgeCost1) {
						// The higher the cost of the outgoing edge, the lower the priority.
						return outEdgeCost1 - outEdgeCost0;
					}

					// Nodes with the same EDRT and the same outgoing cost are sorted by index.
					return task0.index() - task1.index();
				}
			});
			/*
			 * If there is a fork node and a join node, we need to check whether the
			 * fork edges and the join edges are sorted. If it is not the case, the
			 * fixed order pruning technique is not applicable.
			 */
			if (fork && join) {
				// Starting at the maximum lets the first task always pass.
				int outEdgeCost = Integer.MAX_VALUE;
				for (Iterator<TaskVertex> it = readyTasks.iterator(); it.hasNext();) {
					TaskVertex next = it.next();
					int commSpeed = allocation.stateSpace.targetSystem.getCommSpeedForProcs(
							allocation.taskToProc[next.index()], allocation.taskToProc[commonChild.index()]);
					CommEdge edge = graph.edgeBetween(next, commonChild);
					// A task without an edge to the common child counts as -1, lower than any real
					// cost, so it may only follow.
					int cost = edge != null ? edge.weight() * commSpeed : -1;
					if (cost > outEdgeCost) {
						// The flag stays false here, but readyTasks is left in sorted order.
						return;
					}
					outEdgeCost = cost;
				}
			}
			fixedOrderForActiveProc[proc] = true;
			fixedOrderAtLeastOnce = true;
			allocation.stateSpace.LOG.incStatesWithFixedOrder();
		}
	}

	@Override
	public String toString() {
		return "f: " + this.fValue;
	}
}
