/*
 * Holds a partial or complete task-to-processor schedule as two parallel arrays indexed by task
 * index: one for start times and one for processor numbers, with NOT_SCHEDULED in unfilled slots,
 * plus counters for tasks placed and accumulated idle time. Every duration is a weight multiplied
 * by a speed factor from stateSpace.targetSystem, so a larger speed value means a longer time.
 * Schedules are built empty, converted from a solrebex schedule, or produced by the bottom-level
 * list heuristic in getListSchedule. They then grow through scheduleTaskOnProc or
 * NewScheduleTaskOnProc, guided by the EST, DRT and finish-time queries, the ready-task helpers,
 * normalisation and the equivalent-schedule test. compareTo, equals and hashCode all use the same
 * four pieces of state, so equal schedules hash alike.
 */
package eltaria.common;

import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import eltaria.statespaces.SchedulingStateSpace;

import solrebex.schedule.CommEdge;
import solrebex.schedule.ScheduledTask;
import solrebex.schedule.TaskGraph;
import solrebex.schedule.TaskVertex;
import solrebex.schedule.model.Proc;

public class Schedule implements Solution<Schedule> {
	/**
	 * Marks an empty slot in both taskStartTimes and tasksToProcsAllocations; the scans below test
	 * allocations against it to skip unplaced tasks.
	 */
	private static final int NOT_SCHEDULED = -1;

	/**
	 * Left null by the graph-and-processor-count constructor. Every method that reads speeds
	 * dereferences it, so it must be set before those methods are called.
	 */
	public SchedulingStateSpace stateSpace;

	private final TaskGraph<TaskVertex, CommEdge<TaskVertex>> taskGraph;
	private final int noOfProcs;
	/**
	 * A byte holds at most 127, so the count and the processor numbers in tasksToProcsAllocations
	 * only stay correct below that bound.
	 */
	private byte noOfTasksScheduled; // limit 127 tasks
	private int idleTime;

	private int[] taskStartTimes;
	private byte[] tasksToProcsAllocations; // tuple with taskStartTimes

	/**
	 * Shares the state space and task graph but clones both arrays, so placing tasks on the copy
	 * leaves the source schedule unchanged.
	 */
	public Schedule(Schedule schedule) {
		stateSpace = schedule.stateSpace;

		taskGraph = schedule.taskGraph;
		noOfProcs = schedule.noOfProcs;

		noOfTasksScheduled = schedule.noOfTasksScheduled;
		idleTime = schedule.idleTime;

		tasksToProcsAllocations = schedule.tasksToProcsAllocations.clone();
		taskStartTimes = schedule.taskStartTimes.clone();
	}

	/**
	 * Creates an empty schedule sized to the state space's graph, with every slot NOT_SCHEDULED
	 * and zero idle time.
	 */
	public Schedule(final SchedulingStateSpace stateSpace) {
		this.stateSpace = stateSpace;
		noOfTasksScheduled = 0;
		idleTime = 0;
		noOfProcs = stateSpace.noOfProcs;
		taskGraph = stateSpace.graph;
		final int noOfTasks = stateSpace.graph.sizeTasks();
		tasksToProcsAllocations = new byte[noOfTasks];
		taskStartTimes = new int[noOfTasks];
		for (int i = 0; i < noOfTasks; i++) {
			tasksToProcsAllocations[i] = NOT_SCHEDULED;
			taskStartTimes[i] = NOT_SCHEDULED;
		}
	}

	public Schedule(
		final TaskGraph<TaskVertex, CommEdge<TaskVertex>> taskGraph,
		final int noOfProcs
	) {
		stateSpace = null;
		noOfTasksScheduled = 0;
		idleTime = 0;

		this.noOfProcs = noOfProcs;
		this.taskGraph = taskGraph;

		final int noOfTasks = taskGraph.sizeTasks();
		tasksToProcsAllocations = new byte[noOfTasks];
		taskStartTimes = new int[noOfTasks];

		for (int i = 0; i < noOfTasks; i++) {
			tasksToProcsAllocations[i] = NOT_SCHEDULED;
			taskStartTimes[i] = NOT_SCHEDULED;
		}
	}

	/**
	 * Converts an external schedule: each processor id string is parsed as an int processor
	 * number, and each start time is multiplied by that processor's speed to put it in this
	 * class's time units. For example, start 5 on a processor of speed 3 becomes 15.
	 */
	public Schedule(
		final solrebex.schedule.Schedule<
			TaskVertex, CommEdge<TaskVertex>, Proc
		> schedule,
		final SchedulingStateSpace stateSpace
	) {
		this(schedule.taskGraph(), schedule.system().processors().size());
		this.stateSpace = stateSpace;

		for (final ScheduledTask<TaskVertex, Proc> t : schedule.taskSchedules())
		{
			final int id = t.task().index();
			final int proc = Integer.parseInt(t.processor().id());
			final int startTime = t.startTime();

			tasksToProcsAllocations[id] = (byte) proc;
			taskStartTimes[id] = startTime * stateSpace.targetSystem.getProcSpeed(proc);

			// Sets the counter to the graph's full task count, not to the number of entries read.
			noOfTasksScheduled = (byte) schedule.taskGraph().sizeTasks();
		}
	}

	/**
	 * Return list schedule based on bottom-levels.
	 *
	 * @param problem The SchedulingStateSpace for which to create a list schedule.
	 *
	 * @return The created list schedule.
	 */
	public static Schedule getListSchedule(final SchedulingStateSpace problem) {
		// The list schedule fills every slot, so the count is set to all tasks before the loop
		// runs.
		final Schedule listSchedule = new Schedule(problem);

		for (byte i = 0; i < problem.noOfTasks; i++) {
			listSchedule.tasksToProcsAllocations[i] = NOT_SCHEDULED;
			listSchedule.taskStartTimes[i] = NOT_SCHEDULED;
		}

		listSchedule.noOfTasksScheduled = (byte) problem.noOfTasks;

		final TaskVertex[] taskList = problem.tasks.clone();

		// Sorts the tasks by their bottom-level
		Arrays.sort(taskList, new Comparator<TaskVertex>() {
			@Override
			public int compare(final TaskVertex task0, final TaskVertex task1)
			{
				// Sorts in descending bottom-level order: with bottom levels 5 and 9, the task
				// with 9 comes first.
				return problem.graph.getBottomLevel(task1) - problem.graph.getBottomLevel(task0);
			}
		});

		// Assign tasks one by one to processors based on where it finishes the earliest.
		for (int i = 0; i < taskList.length; i++) {
			// Tries every processor and keeps the first one with the strictly smallest earliest
			// finish time, so ties go to the lower processor number.
			byte bestProc = -1;
			int bestFinishTime = Integer.MAX_VALUE;

			for (byte proc = 0; proc < problem.noOfProcs; proc++) {
				final int eft = listSchedule.getEftInProc(taskList[i], proc);

				if (eft < bestFinishTime) {
					bestProc = proc;
					bestFinishTime = eft;
				}
			}

			final int bestProcSpeed = problem.targetSystem.getProcSpeed(bestProc);
			// Recovers the start from the finish. For example, an EFT of 30 for weight 4 at speed
			// 2 gives a start of 22.
			final int bestStartTime = bestFinishTime - taskList[i].weight() * bestProcSpeed;

			final int procFinishTimeBefore = listSchedule.getProcFinishTime(bestProc);
			listSchedule.tasksToProcsAllocations[taskList[i].index()] = bestProc;
			listSchedule.taskStartTimes[taskList[i].index()] = bestStartTime;

			// The gap between the processor's previous finish and the new start is added as idle
			// time. If the processor had finished at 18, the start of 22 adds 4.
			listSchedule.idleTime += (bestStartTime - procFinishTimeBefore);
		}

		// Check the sequential schedule is equal or better than the list schedule
		if (
			listSchedule.getScheduleLength() >=
				problem.graph.getTotalComputationCost() * problem.targetSystem.getFastestProcSpeed()
		) {
			problem.LOG.printVerbose(2, "Sequential schedule better than list schedule.");

			// Fallback: every task goes on the first processor of the fastest category, back to
			// back in task-index order, starting at 0 with idle time reset to 0.
			int currentFinishTime = 0;
			listSchedule.idleTime = 0;
			final int fastestProc =
				problem.targetSystem.getFirstProcIndexForCategory(problem.targetSystem.getFastestCategory());

			// Assign all tasks to fastest processor
			for (int i = 0; i < listSchedule.taskStartTimes.length; i++) {
				listSchedule.tasksToProcsAllocations[i] = (byte) fastestProc;
				listSchedule.taskStartTimes[i] = currentFinishTime;
				currentFinishTime += problem.tasks[i].weight() * problem.targetSystem.getProcSpeed(fastestProc);
			}
		}

		return listSchedule;
	}

	/**
	 * Copy the content from an other schedule object to this one.
	 *
	 * @param schedule The schedule to copy from.
	 */
	public void copySchedule(final Schedule schedule) {
		// Copies state into this object's existing arrays, so both schedules must come from graphs
		// with the same task count. The state space and graph of this object are kept.
		noOfTasksScheduled = schedule.noOfTasksScheduled;
		idleTime = schedule.idleTime;

		for (int i = 0; i < taskStartTimes.length; i++) {
			tasksToProcsAllocations[i] = schedule.tasksToProcsAllocations[i];
			taskStartTimes[i] = schedule.taskStartTimes[i];
		}
	}

	/** Returns the first processor whose first task index is not below the task's index, at most the last processor. */
	public int normalisedHighestProc(final TaskVertex task, final int[] firstTaskIndexOnProc) {
		// Stops at the first processor whose first task index is at least the task's index, or at
		// the last processor. With {0, 3, MAX} and task index 2 it returns 1; with task index 5 it
		// returns 2.
		final int taskIndex = task.index();
		int proc;

		for (
			proc = 0;
			firstTaskIndexOnProc[proc] < taskIndex && proc < firstTaskIndexOnProc.length - 1;
			proc++
		);

		return proc;
	}

	/**
	 * Returns an array where index == proc and value == index of the first task on that proc, scanning processors
	 * in order; Integer.MAX_VALUE where none is found.
	 */
	public int[] getFirstTaskIndexOnProc() {
		final int[] firstTaskIndexOnProc = new int[noOfProcs];

		for (int j = 0; j < firstTaskIndexOnProc.length; j++) {
			firstTaskIndexOnProc[j] = Integer.MAX_VALUE;
		}

		// Looks for processor 0 first and moves on to processor p+1 only after p is found,
		// scanning onward from that point. Allocations {0,0,1,0,2} give {0,2,4}. For a processor
		// reached late, the result is its first task after the previous processor's first task.
		int proc = 0;

		for (
				int i = 0; i < tasksToProcsAllocations.length && proc < noOfProcs;
				i++
		) {
			if (tasksToProcsAllocations[i] == proc) {
				firstTaskIndexOnProc[proc] = i;
				proc++;
			}
		}

		return firstTaskIndexOnProc;
	}

	/** Renumbers the processors in the order in which they are first used by the tasks. */
	public void normaliseSchedule() {
		// Maps each old processor number to a new one, in the order processors first appear by
		// task index. Allocations {2,2,0,-1,1} give map[2]=0, map[0]=1, map[1]=2, so the result is
		// {0,0,1,-1,2}.
		final byte[] map = new byte[noOfProcs];

		for (byte i = 0; i < noOfProcs; i++) {
			map[i] = NOT_SCHEDULED;
		}

		int procNo = 0;

		// The first pass only builds the map. Remapping in the same pass would make later lookups
		// read numbers that were already renumbered.
		for (int i = 0; i < tasksToProcsAllocations.length; i++) {
			if (tasksToProcsAllocations[i] != NOT_SCHEDULED) {
				if (map[tasksToProcsAllocations[i]] == NOT_SCHEDULED) {
					map[tasksToProcsAllocations[i]] = (byte) procNo;

					procNo++;
				}
			}
		}

		for (int i = 0; i < tasksToProcsAllocations.length; i++) {
			if (tasksToProcsAllocations[i] != NOT_SCHEDULED) {
				tasksToProcsAllocations[i] = map[tasksToProcsAllocations[i]];
			}
		}
	}

	/**
	 * Returns true if all parents scheduled.
	 *
	 * @param task The task to check if ready.
	 * @param parameters The algorithm parameters.
	 *
	 * @return True if the task is ready, otherwise False.
	 */
	public boolean isReady(final TaskVertex task, final AlgoParameters parameters) {
		// A task is ready only when every real parent has a processor. With pruneEquivalentTasks
		// set, every virtual parent must have one as well.
		Iterator<TaskVertex> i = taskGraph.parentsIterator(task);

		while(i.hasNext()) {
			if (tasksToProcsAllocations[i.next().index()] == NOT_SCHEDULED) {
				return false;
			}
		}

		if (parameters.pruneEquivalentTasks) {
			Iterator<TaskVertex> j = taskGraph.virtualParents(task);

			while(j.hasNext()) {
				if (tasksToProcsAllocations[j.next().index()] == NOT_SCHEDULED) {
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * Sorts the children of the task (and its virtual children, when pruning equivalent tasks) into ready and
	 * partially ready tasks.
	 *
	 * @param task The latest task which was scheduled.
	 * @param newReadyTasks A list to place newly ready tasks in.
	 * @param partialReadyTasks A list to place partially ready tasks in.
	 * @param parameters The algorithm parameters.
	 */
	public void getNewReadyTasks(
			final TaskVertex task,
			final List<TaskVertex> newReadyTasks,
			final List<TaskVertex> partialReadyTasks,
			final AlgoParameters parameters
	) {
		// Virtual children are sorted before real children, and both use isReady on the current
		// allocations. The caller therefore must record the just-scheduled task first.
		if (parameters.pruneEquivalentTasks) {
			Iterator<TaskVertex> i = taskGraph.virtualChildren(task);

			while (i.hasNext()) {
				final TaskVertex virtualChild = i.next();

				if (isReady(virtualChild, parameters)) {
					newReadyTasks.add(virtualChild);
				} else {
					partialReadyTasks.add(virtualChild);
				}
			}
		}

		final Iterator<TaskVertex> i = taskGraph.childrenIterator(task);

		while (i.hasNext()) {
			final TaskVertex child = i.next();

			if (isReady(child, parameters)) {
				newReadyTasks.add(child);
			} else {
				partialReadyTasks.add(child);
			}
		}
	}

	public int getNoOfTasksScheduled() {
		return noOfTasksScheduled;
	}

	public int getIdleTime() {
		return idleTime;
	}

	public int getTaskStartTime(final int index) {
		return taskStartTimes[index];
	}

	public int getProcessorAllocation(final int index) {
		return tasksToProcsAllocations[index];
	}

	/**
	 * Returns the latest finish among tasks on the processor, or 0 if it has none. It pairs the
	 * i-th element of taskGraph.tasks() with slot i.
	 */
	public int getProcFinishTime(final int proc) {
		final int procSpeed = stateSpace.targetSystem.getProcSpeed(proc);

		int finishTime = 0;
		final TaskVertex[] tasks = Iterables.toArray(taskGraph.tasks(), TaskVertex.class);

		for (int i = 0; i < tasksToProcsAllocations.length; i++) {
			if (tasksToProcsAllocations[i] == proc) {
				finishTime = Math.max(
						finishTime, taskStartTimes[i] + tasks[i].weight() * procSpeed);
			}
		}

		return finishTime;
	}

	public int[] getAllProcFinishTimes() {
		final int[] procFinishTimes = new int[noOfProcs];

		for (byte i = 0; i < noOfProcs; i++) {
			procFinishTimes[i] = 0;
		}

		final TaskVertex[] tasks = Iterables.toArray(taskGraph.tasks(), TaskVertex.class);

		// Does one pass over all tasks instead of calling getProcFinishTime once per processor.
		// Unplaced tasks are skipped, so an unused processor stays at 0.
		for (int j = 0; j < tasksToProcsAllocations.length; j++) {
			if (tasksToProcsAllocations[j] != NOT_SCHEDULED) {
				procFinishTimes[tasksToProcsAllocations[j]] = Math.max(
					procFinishTimes[tasksToProcsAllocations[j]],
					taskStartTimes[j] + tasks[j].weight() * stateSpace.targetSystem.getProcSpeed(tasksToProcsAllocations[j])
				);
			}
		}

		return procFinishTimes;
	}

	public int getEstInProc(final TaskVertex task, final int proc) {
		// Starts from the processor's finish time, which already covers parents on the same
		// processor. Only parents on other processors add their finish time plus the edge weight
		// times the communication factor, so every parent must already be placed.
		int earliestStartTimeInProc = getProcFinishTime(proc);

		for (final TaskVertex parent : taskGraph.parents(task)) {
			final int parentProc = tasksToProcsAllocations[parent.index()];

			if (proc != parentProc) {
				final int parentProcSpeed = stateSpace.targetSystem.getProcSpeed(parentProc);
				final int commSpeed = stateSpace.targetSystem.getCommSpeedForProcs(parentProc, proc);

				earliestStartTimeInProc = Math.max(
					earliestStartTimeInProc,
					taskStartTimes[parent.index()]
						+ parent.weight() * parentProcSpeed
						+ taskGraph.edgeBetween(parent, task).weight() * commSpeed
				);
			}
		}

		return earliestStartTimeInProc;
	}

	public int getEftInProc(final TaskVertex task, final int proc) {
		// For example, an EST of 10 plus weight 3 at speed 2 gives an EFT of 16.
		return getEstInProc(task, proc)
			+ task.weight() * stateSpace.targetSystem.getProcSpeed(proc);
	}

	public int getEstInAllProc(final TaskVertex task, final int[] procFinishTimes) {
		// Parent finish times are computed once into an array indexed by task index, then reused
		// for every processor.
		final int[] parentFinishTime = new int[taskStartTimes.length];
		final Iterator<TaskVertex> i = taskGraph.parentsIterator(task);

		while(i.hasNext()) {
			final TaskVertex parent = i.next();
			final int parentIndex = parent.index();

			final int parentProcSpeed =
					stateSpace.targetSystem.getProcSpeed(getProcessorAllocation(parentIndex));
			parentFinishTime[parentIndex] =
					taskStartTimes[parentIndex]
					+ parent.weight() * parentProcSpeed;
		}

		int earliestStartTimeInAllProcessors = Integer.MAX_VALUE;

		// Takes the minimum over processors of max(processor finish, remote parent arrivals).
		// Example: finishes {10, 4}, with one parent on processor 0 finishing at 8, edge 3 and
		// factor 1. Processor 0 gives 10 and processor 1 gives max(4, 11) = 11, so the result is
		// 10.
		for (byte proc = 0; proc < noOfProcs; proc++) {
			int estInProc = procFinishTimes[proc];
			final Iterator<TaskVertex> j = taskGraph.parentsIterator(task);

			while (j.hasNext()) {
				final TaskVertex parent = j.next();
				final int parentIndex = parent.index();

				if (proc != tasksToProcsAllocations[parentIndex]) {
					final int commSpeed = stateSpace.targetSystem.getCommSpeedForProcs(getProcessorAllocation(parentIndex), proc);
					estInProc = Math.max(estInProc,
							parentFinishTime[parentIndex] + taskGraph.edgeBetween(parent, task).weight() * commSpeed);
				}
			}

			earliestStartTimeInAllProcessors =
					Math.min(earliestStartTimeInAllProcessors, estInProc);
		}

		return earliestStartTimeInAllProcessors;
	}

	/**
	 * Get est_i where some parents might not be scheduled yet.
	 *
	 * @param task The task to get EST of.
	 * @param procFinishTimes Finish times of all processors.
	 *
	 * @return EST.
	 */
	public int getEstPartialInAllProc(final TaskVertex task, final int procFinishTimes[]) {
		int earliestStartTimeInAllProcessors = Integer.MAX_VALUE;
		final int fastestProcSpeed = stateSpace.targetSystem.getFastestProcSpeed();

		for (int proc = 0; proc < noOfProcs; proc++) {
			int estInProc = procFinishTimes[proc];
			final Iterator<TaskVertex> i = taskGraph.parentsIterator(task);

			while (i.hasNext()) {
				final TaskVertex parent = i.next();
				final int parentIndex = parent.index();

				final int parentProcSpeed =
						stateSpace.targetSystem.getProcSpeed(getProcessorAllocation(parentIndex));
				final int commSpeed =
						stateSpace.targetSystem.getCommSpeedForProcs(
								getProcessorAllocation(parentIndex),
								proc
						);

				// For a parent that is not yet placed, this takes the smaller of two lower bounds.
				// opt1 runs the parent on this processor after max(top level times fastest speed,
				// its finish). opt2 runs it on the other processor that finishes earliest and adds
				// the edge's communication time.
				if (tasksToProcsAllocations[parentIndex] == NOT_SCHEDULED) {
					final int opt1 =
						Math.max(
							taskGraph.getTopLevelComp(parent) * fastestProcSpeed,
							procFinishTimes[proc]
						)
							+ parent.weight() * parentProcSpeed;

					int lowestProcFinishTime = Integer.MAX_VALUE;

					for (int q = 0; q < procFinishTimes.length; q++) {
						if(q != proc) {
							lowestProcFinishTime =
								Math.min(lowestProcFinishTime, procFinishTimes[q]);
						}
					}

					final int opt2 =
						Math.max(
							taskGraph.getTopLevelComp(parent) * fastestProcSpeed,
							lowestProcFinishTime
						)
							+ parent.weight() * parentProcSpeed
							+ taskGraph.edgeBetween(parent, task).weight() * commSpeed;

					// Example with all speeds 1: top level 5, this processor's finish 7, parent
					// weight 3, lowest other finish 2, edge 4. Then opt1 = 10 and opt2 = 5 + 3 + 4
					// = 12, so the bound is raised to at least 10.
					estInProc = Math.max(estInProc, Math.min(opt1, opt2));
				} else {
					if (proc != tasksToProcsAllocations[parentIndex]) {
						estInProc = Math.max(
							estInProc,
							taskStartTimes[parentIndex]
								+ parent.weight() * parentProcSpeed
								+ taskGraph.edgeBetween(parent, task).weight() * commSpeed
						);
					}
				}
			}

			earliestStartTimeInAllProcessors =
					Math.min(earliestStartTimeInAllProcessors, estInProc);
		}

		return earliestStartTimeInAllProcessors;
	}

	public int getDrtInProc(final TaskVertex task, final int proc) {
		final int procSpeed = stateSpace.targetSystem.getProcSpeed(proc);

		// Unlike getEstInProc, the processor's own finish time is ignored. The result is only when
		// the last parent's data is available on proc, and it is 0 for a task with no parents.
		int drtInProc = 0;

		for(final TaskVertex parent : stateSpace.graph.parents(task)) {
			if (proc == tasksToProcsAllocations[parent.index()]) {
				drtInProc = Math.max(
					drtInProc, getTaskStartTime(parent.index()) + parent.weight() * procSpeed
				);
			} else {
				final int parentProcSpeed =
					stateSpace.targetSystem.getProcSpeed(tasksToProcsAllocations[parent.index()]);
				final int commSpeed =
					stateSpace.targetSystem.getCommSpeedForProcs(tasksToProcsAllocations[parent.index()], proc);

				drtInProc = Math.max(drtInProc,
					getTaskStartTime(parent.index())
						+ parent.weight() * parentProcSpeed
						+ taskGraph.edgeBetween(parent, task).weight() * commSpeed
				);
			}
		}

		return drtInProc;
	}

	/**
	 * Minimum data-ready time over all processors. Every parent must be placed, because
	 * getDrtInProc reads each parent's allocation.
	 */
	public int getMinDrtInAllProc(final TaskVertex task) {
		int drtInAllProcessors = Integer.MAX_VALUE;

		for (int proc = 0; proc < noOfProcs; proc++) {
			drtInAllProcessors = Math.min(drtInAllProcessors, getDrtInProc(task, proc));
		}

		return drtInAllProcessors;
	}

	@Override
	public int cost() {
		return getScheduleLength();
	}

	@Override
	public String toString() {
		String s = "Schedule\n";

		for (int i = 0; i < tasksToProcsAllocations.length; i++) {
			s += "Task: "
					+ i
					+ ", Start: "
					+ taskStartTimes[i]
					+ ", Proc: "
					+ tasksToProcsAllocations[i]
					+ "\n";
		}

		// The "picture form" prints, for each processor, a row of task indices ("ns") and a row of
		// start-end intervals ("ts"). Tasks appear in index order, not start order.
		s += "picture form\nns\t";
		String times = "ts\t";

		for (int j = 0; j < noOfProcs; j++) {
			for (int i = 0; i < tasksToProcsAllocations.length; i++) {
				if (tasksToProcsAllocations[i] == j) {
					s += i + "\t|";
					times +=
						taskStartTimes[i]
						+ "-"
						+ (taskStartTimes[i] + taskGraph.task(i).weight() * stateSpace.targetSystem.getProcSpeed(j))
						+ "\t|";
				}
			}

			s += "\n" + times + "\nns\t";
			times = "ts\t";
		}

		return s;
	}

	public int getScheduleLength() {
		// Every slot's allocation, NOT_SCHEDULED included, is passed to getProcSpeed. The result
		// for a partial schedule therefore depends on how that method treats -1.
		final TaskVertex[] tasks = Iterables.toArray(taskGraph.tasks(), TaskVertex.class);

		int scheduleLength = 0;

		for (int i = 0; i < taskStartTimes.length; i++) {
			final int procSpeed = stateSpace.targetSystem.getProcSpeed(tasksToProcsAllocations[i]);
			scheduleLength = Math.max(scheduleLength, taskStartTimes[i] + tasks[i].weight() * procSpeed);
		}

		return scheduleLength;
	}

	public int getNoOfProcs() {
		return noOfProcs;
	}

	@Override
	public int compareTo(final Schedule other) {
		// Orders first by more tasks scheduled, then by lower idle time, then by start times and
		// then by allocations, both compared lexicographically by task index.
		if (noOfTasksScheduled != other.noOfTasksScheduled) {
			return other.noOfTasksScheduled - noOfTasksScheduled;
		}

		if (idleTime != other.idleTime) {
			return idleTime - other.idleTime;
		}

		for (int i = 0; i < taskStartTimes.length; i++) {
			if (taskStartTimes[i] != other.taskStartTimes[i]) {
				return taskStartTimes[i] - other.taskStartTimes[i];
			}
		}

		for (int i = 0; i < taskStartTimes.length; i++) {
			if (tasksToProcsAllocations[i] != other.tasksToProcsAllocations[i]) {
				return tasksToProcsAllocations[i] - other.tasksToProcsAllocations[i];
			}
		}

		return 0;
	}

	@Override
	public int hashCode() {
		return Objects.hash(
			noOfTasksScheduled,
			idleTime,
			Arrays.hashCode(taskStartTimes),
			Arrays.hashCode(tasksToProcsAllocations)
		);
	}

	@Override
	public boolean equals(final Object other) {
		// Equality is defined as compareTo returning 0, which compares exactly the fields hashCode
		// hashes.
		if (other instanceof Schedule && compareTo((Schedule) other) == 0) {
			return true;
		}

		return false;
	}

	/**
	 * Schedule the task to start at the earliest position possible on 'proc'. Any idle time is not used.
	 */
	public int scheduleTaskOnProc(final TaskVertex task, final int proc) {
		final int procSpeed = stateSpace.targetSystem.getProcSpeed(proc);
		final int taskIndex = task.index();
		final int taskWeight = task.weight() * procSpeed;

		final TaskVertex[] tasks = Iterables.toArray(taskGraph.tasks(), TaskVertex.class);

		int oldProcFinishTime = 0;

		// Same scan as getProcFinishTime, repeated inline with the speed already in hand.
		for (int i = 0; i < tasksToProcsAllocations.length; i++) {
			if (tasksToProcsAllocations[i] == proc) {
				oldProcFinishTime =
					Math.max(
						oldProcFinishTime,
						taskStartTimes[i] + tasks[i].weight() * procSpeed
					);
			}
		}

		// The start is the later of the processor's previous finish and the task's data-ready
		// time, so gaps earlier on the processor are never reused.
		tasksToProcsAllocations[taskIndex] = (byte) proc;
		final int taskDRT = getDrtInProc(task, proc);
		// Smallest start time in proc.
		taskStartTimes[taskIndex] = Math.max(oldProcFinishTime, taskDRT);

		final int procFinishTime = taskStartTimes[taskIndex] + taskWeight;

		noOfTasksScheduled++;
		final int taskStartTime = taskStartTimes[taskIndex];
		// This reduces to start minus the old finish. Example: old finish 10, DRT 14, weight 3 at
		// speed 2 gives start 14, finish 20 and 4 added idle time.
		idleTime += procFinishTime - oldProcFinishTime - taskWeight;

		return taskStartTime;
	}

	/**
	 * Schedule the task to start at the 'taskDRT' or 'procFinishTime', whichever is greater
	 */
	public int NewScheduleTaskOnProc(
			final TaskVertex task,
			final int proc,
			final int taskDRT,
			final int procFinishTime
	) {
		// The caller supplies the data-ready time and processor finish, so nothing is recomputed.
		// The idle time added is start minus procFinishTime.
		final int taskIndex = task.index();
		tasksToProcsAllocations[taskIndex] = (byte) proc;
		taskStartTimes[taskIndex] = Math.max(procFinishTime, taskDRT);

		if (task.index() == 7 && proc == 2 && taskStartTimes[taskIndex] == 2520) {
			System.out.println("huh");
		}

		noOfTasksScheduled++;
		idleTime += (taskStartTimes[taskIndex] - procFinishTime);

		return taskStartTimes[taskIndex];
	}

	public ArrayList<Integer> getTasksOnProc(final int proc) {
		final ArrayList<Integer> tasksOnProcessor = new ArrayList<Integer>();

		for (int i = 0; i < tasksToProcsAllocations.length; i++) {
			if (tasksToProcsAllocations[i] == proc) {
				tasksOnProcessor.add(i);
			}
		}
		// Sorts by ascending start time. Collections.sort is stable, so tasks with equal start
		// times keep index order.
		Collections.sort(tasksOnProcessor, new Comparator<Integer>() {
			@Override
			public int compare(final Integer task0, final Integer task1) {
				return taskStartTimes[task0] - taskStartTimes[task1];
			}
		});

		return tasksOnProcessor;
	}

	public boolean hasEquivalentSchedule(
			final TaskVertex task,
			final int proc,
			final int taskDRT,
			final int[] procFinishTimes
	) {
		// Treats the last entry of the proc's start-ordered list as the task just placed. The
		// arrays cover the other size-1 tasks, and the walk starts at the entry just before it.
		final int taskIndex = task.index();
		final int taskWeight = task.weight() * stateSpace.targetSystem.getProcSpeed(proc);
		final TaskVertex[] tasks = Iterables.toArray(taskGraph.tasks(), TaskVertex.class);

		final ArrayList<Integer> tasksOnProc = getTasksOnProc(proc);

		int candidatePos = tasksOnProc.size() - 2;

		final int[] tasksOnProcDRTs = new int[tasksOnProc.size() - 1];
		final int[] tasksOnProcNewStartTimes = new int[tasksOnProc.size() - 1];

		int currentFinishTime = procFinishTimes[proc];

		boolean tryNext = true;
		boolean notAtFirst = false;

		// Walks backward through tasks with a higher index than the task, trying to move the task
		// in front of each. It stops at the first lower-index task, or once the task's start
		// reaches taskDRT.
		while (candidatePos >= 0 && tryNext) {
			final int candidateIndex = tasksOnProc.get(candidatePos);

			if (candidateIndex < taskIndex) {
				tryNext = false;
				continue;
			}

			final TaskVertex candidate = tasks[candidateIndex];
			final int finishTimeBeforeCandidate;

			if (candidatePos > 0) {
				final int beforeCandidateIndex = tasksOnProc.get(candidatePos - 1);
				final int procSpeed = stateSpace.targetSystem.getProcSpeed(
						getProcessorAllocation(beforeCandidateIndex)
				);

				finishTimeBeforeCandidate =
						taskStartTimes[beforeCandidateIndex]
						+ tasks[beforeCandidateIndex].weight() * procSpeed;
			} else {
				finishTimeBeforeCandidate = 0;
			}

			int newTaskStartTime = finishTimeBeforeCandidate;

			// If the earlier slot would start before the task's data is ready, the task starts at
			// taskDRT instead. Moving it further back cannot help, so no earlier candidate is
			// tried.
			if (newTaskStartTime <= taskDRT) {
				newTaskStartTime = taskDRT;
				tryNext = false;
			}

			// Only this position's DRT is computed now. Later positions were filled in earlier
			// iterations, because the walk goes backward.
			tasksOnProcDRTs[candidatePos] = getDrtInProc(candidate, proc);
			currentFinishTime = newTaskStartTime + taskWeight;

			// Re-times each displaced task after the inserted one at max(running finish, own DRT).
			// Example, all speeds 1: tasks [1, 6, 4] with task 4 just placed, task 1 finishing at
			// 5 and taskDRT 3. Task 4 runs 5 to 7, and task 6 (DRT 6, weight 3) runs 7 to 10.
			for (int i = candidatePos; i < tasksOnProc.size() - 1; i++) {
				tasksOnProcNewStartTimes[i] =
						Math.max(currentFinishTime, tasksOnProcDRTs[i]);
				final int procSpeed =
					stateSpace.targetSystem.getProcSpeed(
						getProcessorAllocation(tasks[tasksOnProc.get(i)].index())
					);
				currentFinishTime =
					tasksOnProcNewStartTimes[i]
						+ tasks[tasksOnProc.get(i)].weight() * procSpeed;
			}

			// The reordering counts only if the processor finishes no later than before and each
			// displaced task still delivers data to its children in time.
			if (currentFinishTime <= procFinishTimes[proc]) {
				boolean commsOK = true;

				for (int i = candidatePos; i < tasksOnProc.size() - 1; i++) {
					if (
						!isOutCommOK(
								tasks[tasksOnProc.get(i)],
								i,
								proc,
								tasksOnProcNewStartTimes,
								procFinishTimes
						)
					) {
						commsOK = false;
						break;
					}
				}

				if (commsOK) {
					if (notAtFirst) {
						// Counts finds made past the first candidate.
						stateSpace.LOG.incLateSwapEquSchedule();
					}

					return true;
				}
			}

			notAtFirst = true;
			candidatePos--;
		}

		return false;
	}

	private boolean isOutCommOK(
			final TaskVertex testee,
			final int testeePos,
			final int proc,
			final int[] tasksOnProcNewStartTimes,
			final int[] procFinishTimes
	) {
		// A task that does not start later than it does now cannot delay any child, so it passes
		// at once.
		if (taskStartTimes[testee.index()] >= tasksOnProcNewStartTimes[testeePos]) {
			return true;
		}

		final int procSpeed = stateSpace.targetSystem.getProcSpeed(proc);
		final int fastestProcSpeed = stateSpace.targetSystem.getFastestProcSpeed();
		final Iterator<TaskVertex> it = taskGraph.childrenIterator(testee);

		while(it.hasNext()) {
			final TaskVertex child = it.next();
			final int childIndex = child.index();

			// The arrival is the new finish plus the edge weight times the fastest processor's
			// speed factor, used here as the communication factor.
			final int remoteDataArrivalTime =
					tasksOnProcNewStartTimes[testeePos]
					+ testee.weight() * procSpeed
					+ taskGraph.edgeBetween(testee, child).weight()
						* stateSpace.targetSystem.getFastestProcSpeed();

			// For a child that is not placed or is on this proc, check each other processor p that
			// finishes before the new arrival. The child could have started there earlier, so some
			// other parent must reach p no sooner than the arrival, or the test fails.
			if (
				tasksToProcsAllocations[childIndex] == NOT_SCHEDULED
					|| tasksToProcsAllocations[childIndex] == proc
			) {
				for (int p = 0; p < noOfProcs; p++) {
					if (p != proc && procFinishTimes[p] < remoteDataArrivalTime) {
						boolean subAllGood = false;
						final Iterator<TaskVertex> j = taskGraph.parentsIterator(child);

						while (j.hasNext()) {
							final TaskVertex parent = j.next();
							final int parentIndex = parent.index();

							if(parent == testee) {
								continue;
							}

							if(taskStartTimes[parentIndex] != NOT_SCHEDULED) {
								int commCost = 0;
								final int parentProcSpeed =
									stateSpace.targetSystem.getProcSpeed(
										getProcessorAllocation(parentIndex)
									);

								// A placed parent on p sends no communication cost. One on any
								// other processor adds its edge weight times the fastest speed
								// factor.
								if (tasksToProcsAllocations[parentIndex] != p) {
									commCost = taskGraph.edgeBetween(parent, child).weight()
										* fastestProcSpeed;
								}

								if (
									taskStartTimes[parentIndex]
										+ parent.weight() * parentProcSpeed
										+ commCost
										>= remoteDataArrivalTime
								) {
									subAllGood = true;
									break;
								}
							} else {
								final int pSpeed = stateSpace.targetSystem.getProcSpeed(p);

								// An unplaced parent uses the same two lower bounds as
								// getEstPartialInAllProc, computed with respect to p.
								final int opt1 =
									Math.max(
										taskGraph.getTopLevelComp(parent) * fastestProcSpeed,
										procFinishTimes[p]
									)
									+ parent.weight() * pSpeed;

								int lowestProcFinishTime = Integer.MAX_VALUE;

								for (int q = 0; q < procFinishTimes.length; q++) {
									if (q != p) {
										lowestProcFinishTime =
												Math.min(lowestProcFinishTime, procFinishTimes[q]);
									}
								}

								final int opt2 =
									Math.max(
										taskGraph.getTopLevelComp(parent) * fastestProcSpeed,
										lowestProcFinishTime
									)
									+ parent.weight() * fastestProcSpeed
									+ taskGraph.edgeBetween(parent, child).weight() * fastestProcSpeed;

								if(Math.min(opt1, opt2) >= remoteDataArrivalTime) {
									subAllGood = true;
									break;
								}
							}
						}

						if (!subAllGood) {
							return false;
						}
					}
				}
			} else {
				// A child already placed on another processor must start no earlier than the new
				// arrival time.
				if (taskStartTimes[childIndex] < remoteDataArrivalTime) {
					return false;
				}
			}
		}

		return true;
	}
}
