package eltaria.states;

import gnu.trove.list.array.TIntArrayList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import eltaria.common.DuplicationAllocation;
import eltaria.common.LibScheduleWrapper;
import eltaria.common.Solution;
import eltaria.common.TransitiveClosure;

import solrebex.schedule.CommEdge;
import solrebex.schedule.DuplicationSchedule;
import solrebex.schedule.ScheduleAssistant;
import solrebex.schedule.TaskGraph;
import solrebex.schedule.TaskVertex;
import solrebex.schedule.model.ClassicHomogeneousSystem;
import solrebex.schedule.model.Proc;

public class DuplicationOrderState extends AOState {

    /**
     * The allocation this ordering is built on
     */
    private DuplicationAllocation allocation;

    /**
     * Records the weight of each processor that still remains to be scheduled.  Indexed by <b>active processor</b>.
     * This is used in the fValue calculation in order to use the FLB procedure to compute an admissible terminal cost.
     */
    private int[] unscheduledWeightForActiveProc;

    /**
     * Records the ordering to be precribed to tasks queued for the processors.  Indexed by <b>active processor
     * inde</b>.
     *
     * This array equates to the partial schedule which is a major data structure for the algorithm.
     */
    private TIntArrayList[] orderingForActiveProc;

    /**
     * Keeps track of the EEST for each duplicate task. A task whose start time is -1 denotes the fact that is still
     * unscheduled.
     */
    private int[] startTimeForTask;

    /**
     * Identifier of an unordered task, used to signal that a task in {@code startTimeForTask} has not been scheduled yet
     */
    private static final int UNORDERED = -1;

    /**
     * Data structure used to maintain a transitive closure identifying all precedence relationships between nodes
     */
    private TransitiveClosure transitiveClosure;

    /**
     * Maintains a set of processor-based lists of ready tasks to be possible children states;
     * <p>
     * A task is <em>ready</em> if it has not yet been scheduled, and no unordered predecessor on the same processor
     * blocks it.
     */
    private List<Integer>[] readyTasksForActiveProc;

    /**
     * Identify the next ready task index to expand
     */
    private int nextReadyTask;

    /**
     * Identify the next processor to schedule a task on, in round-robin fashion.
     */
    private int nextProc;

    /**
     * How many tasks have been ordered so far. Deterines state depth.
     */
    private int numTasksOrdered;

    /**
     * Signals for each processor if the next ready task can be appended without increasing the f-value of state
     */
    private boolean[] fixedOrderForActiveProc;

    /**
     * Was fixed order detected at least once
     */
    private boolean fixedOrderAtLeastOnce;

    public DuplicationAllocation getAllocation() {
        return allocation;
    }

    public DuplicationOrderState(DuplicationAllocState _allocState) {
        this(new DuplicationAllocation(_allocState));
    }

    public DuplicationOrderState(DuplicationAllocation alloc) {
        this.allocation = alloc;

        this.unscheduledWeightForActiveProc = allocation.getTotalComputationalWeights();

        // One start time per duplicate, all unordered at first.
        this.startTimeForTask = new int[allocation.duplicateTasksMap.length];
        Arrays.fill(startTimeForTask, UNORDERED);

        orderingForActiveProc = new TIntArrayList[allocation.numActiveProcs];
        for (int i = 0; i < orderingForActiveProc.length; i++) {
            orderingForActiveProc[i] = new TIntArrayList();
        }

        transitiveClosure = new TransitiveClosure(allocation.stateSpace.graph, allocation);

        readyTasksForActiveProc = new List[allocation.numActiveProcs];
        for (int i = 0; i < readyTasksForActiveProc.length; i++) {
            readyTasksForActiveProc[i] = new ArrayList<>();
        }

        //Detect not-free tasks
        fixedOrderForActiveProc = new boolean[allocation.numActiveProcs];
        boolean[] notFree = new boolean[allocation.duplicateTasksMap.length];
        for (int i = 0; i < allocation.duplicateTasksMap.length; i++) {
            if (notFree[i]) continue;
            BitSet reachable = transitiveClosure.reachableFrom(i);
            for (int j = reachable.nextSetBit(0); j >= 0; j = reachable.nextSetBit(j + 1)) {
                // A copy is blocked when it is reachable from a copy of a different task on the
                // same processor whose task is allocated to exactly one processor.
                if (allocation.duplicateTasksMap[i] != allocation.duplicateTasksMap[j] &&
                        allocation.duplicateTaskToProc[i] == allocation.duplicateTaskToProc[j] &&
                        allocation.taskProcs[allocation.duplicateTasksMap[i]].size() == 1) {
                    notFree[j] = true;
                }
            }
        }

        //Place free tasks on the ready list
        for (int i = 0; i < allocation.duplicateTasksMap.length; i++) {
            if (notFree[i]) continue;
            int activeProcForDupTask = allocation.getActiveProcIndexForDuplicateTask(i);
            readyTasksForActiveProc[activeProcForDupTask].add(i);
        }

        //Reorder ready list for fixed order pruning
        ArrayList<Integer> dummyList = new ArrayList<>(0);
        if (allocation.stateSpace.parameters.pruneFixedOrderExpansion) {
            for (int i = 0; i < allocation.numActiveProcs; i++) {
                fixedOrderReadyList(i, readyTasksForActiveProc[i], dummyList);
            }
        }

        this.nextReadyTask = 0;
        this.nextProc = 0;

        // Ordering starts from the allocation's f-value, which the max updates only raise.
        this.fValue = alloc.fValue;
        this.numTasksOrdered = 0;
    }

    public DuplicationOrderState(DuplicationOrderState copy) {
        this.allocation = copy.allocation;
        this.unscheduledWeightForActiveProc = Arrays.copyOf(copy.unscheduledWeightForActiveProc, copy.unscheduledWeightForActiveProc.length);
        // Deep copy because growState adds ordering edges to the child's closure, which must not
        // leak into siblings.
        this.transitiveClosure = new TransitiveClosure(copy.transitiveClosure);
        this.startTimeForTask = Arrays.copyOf(copy.startTimeForTask, copy.startTimeForTask.length);
        this.orderingForActiveProc = new TIntArrayList[copy.orderingForActiveProc.length];
        for (int i = 0; i < orderingForActiveProc.length; i++) {
            orderingForActiveProc[i] = new TIntArrayList(copy.orderingForActiveProc[i]);
        }
        // Only the outer array is copied, so the ready lists are shared with the parent; growState
        // copies a list before removing from it, and replaces rather than edits the list of the
        // next processor.
        this.readyTasksForActiveProc = Arrays.copyOf(copy.readyTasksForActiveProc, copy.readyTasksForActiveProc.length);
        this.nextReadyTask = copy.nextReadyTask;
        this.nextProc = copy.nextProc;
        this.fValue = copy.fValue;
        this.numTasksOrdered = copy.numTasksOrdered;
        this.fixedOrderForActiveProc = Arrays.copyOf(copy.fixedOrderForActiveProc, copy.fixedOrderForActiveProc.length);
        this.fixedOrderAtLeastOnce = copy.fixedOrderAtLeastOnce;
    }

    @Override
    public int getFValue() {
        return fValue;
    }

    @Override
    protected int compare(State other) {
        DuplicationOrderState so = (DuplicationOrderState) other;
        if (!allocation.equals(so.allocation))
            return allocation.compareTo(so.allocation);
        for (int i = 0; i < startTimeForTask.length; i++) {
            if (startTimeForTask[i] != so.startTimeForTask[i])
                return startTimeForTask[i] - so.startTimeForTask[i];
        }
        return 0;
    }

    @Override
    public int getDepth() {
        // Ordering depth continues on from noOfTasks, so ordering states are never shallower than
        // noOfTasks.
        return allocation.stateSpace.noOfTasks + numTasksOrdered;
    }

    @Override
    public int numChildren() {
        if (isFullyExpanded()) return 0;
        // Under a fixed order only the head of the ready list is expanded.
        if (fixedOrderForActiveProc[nextProc]) return 1;
        return readyTasksForActiveProc[nextProc].size();
    }

    @Override
    public State getChild(int index) {
        // Out-of-range indices give null instead of the exception growState would throw.
        if (index >= numChildren()) return null;
        return growState(index);
    }

    @Override
    public State nextChild() {
        if (isFullyExpanded()) return null;
        // Advances the expansion pointer; clear resets it so children can be regenerated.
        return growState(nextReadyTask++);
    }

    public boolean isCompleteOrdering() {
        // Complete once every duplicate, not every original task, has been ordered.
        return numTasksOrdered == allocation.duplicateTasksMap.length;
    }

    //Simply three steps
    //1) Branch --> Update ordering of scheduled task and establish precedence
    //2) Find the next processor (in round-robin fashion)
    //3) Create a new ready list

    /**
     * Makes a copy of the current state and appends the chosen ready task
     * to the ordering of the current active processor
     *
     * @param readyTaskId index into the ready list of the current active processor
     * @return A new {@code DuplicationOrderState} with the task ordered
     * @throws RuntimeException If readyTaskId doesn't indicate a valid ready task
     */
    public DuplicationOrderState growState(int readyTaskId) {
        if (readyTaskId >= readyTasksForActiveProc[nextProc].size())
            throw new RuntimeException("Invalid task ID");

        //Get child and reset relevant copies of ready list and the nextReadyTask pointer
        DuplicationOrderState child = new DuplicationOrderState(this);
        child.nextReadyTask = 0;
        // Copy-on-write of the one list that is mutated, so the parent's ready list stays intact
        // for its other children.
        child.readyTasksForActiveProc[nextProc] = new ArrayList<>(child.readyTasksForActiveProc[nextProc]); //copy before removing from the ready list
        child.readyTasksForActiveProc[nextProc].remove(readyTaskId);

        //Update relevant fields of the child
        int readyDuplicateTaskIndex = readyTasksForActiveProc[nextProc].get(readyTaskId);
        TaskVertex task = allocation.stateSpace.tasks[allocation.duplicateTasksMap[readyDuplicateTaskIndex]];
        int procSpeed = allocation.stateSpace.targetSystem.getProcSpeed(allocation.duplicateTaskToProc[readyDuplicateTaskIndex]);
        child.orderingForActiveProc[nextProc].add(readyDuplicateTaskIndex);
        child.numTasksOrdered++;
        // Must be subtracted before updateEESTAndFValue, whose load bound adds the remaining
        // unscheduled weight of this processor.
        child.unscheduledWeightForActiveProc[nextProc] -= task.weight() * procSpeed; //exclusion principle

        child.updateEESTAndFValue(readyDuplicateTaskIndex, child.orderingForActiveProc[nextProc].size() - 1);

        //Extend transitive closure
        if (allocation.stateSpace.parameters.useOrderingEdges) {
            // With ordering edges, the task just placed precedes every still-unordered task on the
            // same active processor; the closure then lets findNotFreeTasks see these precedences.
            for (int i = 0; i < allocation.duplicateTasksMap.length; i++) {
                if (allocation.getActiveProcIndexForDuplicateTask(i) == nextProc && child.startTimeForTask[i] == UNORDERED) {
                    child.transitiveClosure.newEdge(readyDuplicateTaskIndex, i);
                }
            }
        }

        //Find the next activeProcessor to branch on; Find the next non-final branching activeProcessor
        do {
            child.nextProc = (child.nextProc + 1) % allocation.numActiveProcs;
        } while (unscheduledWeightForActiveProc[child.nextProc] == 0 && child.nextProc != nextProc);

        //Create new ready list basing off that first activeProcessor;  Discover if a fixed order was detected
        boolean[] notFree = child.findNotFreeTasks();
        // Capacity is only a hint and may exceed the final ready list.
        List<Integer> newReadyTasks = new ArrayList<>(allocation.duplicateTasksMap.length - numTasksOrdered);
        for (int i = 0; i < allocation.duplicateTasksMap.length; i++) {
            if (!notFree[i] && allocation.getActiveProcIndexForDuplicateTask(i) == child.nextProc && child.startTimeForTask[i] == UNORDERED) {
                newReadyTasks.add(i);
            }
        }

        if (allocation.stateSpace.parameters.pruneFixedOrderExpansion) {
            // Passes the previous ready list so an unchanged list keeps the inherited fixed-order
            // flag and its sorted order; this must run before the list is replaced below.
            child.fixedOrderReadyList(child.nextProc, newReadyTasks, child.readyTasksForActiveProc[child.nextProc]);
        }
        child.readyTasksForActiveProc[child.nextProc] = newReadyTasks;
        return child;
    }

    private boolean[] findNotFreeTasks() {
        boolean[] notFree = new boolean[allocation.duplicateTasksMap.length];
        for (int i = 0; i < allocation.duplicateTasksMap.length; i++) {
            // Only unordered tasks on the branching processor serve as blocking sources.
            if (notFree[i] || allocation.getActiveProcIndexForDuplicateTask(i) != nextProc || this.startTimeForTask[i] != UNORDERED)
                continue;
            BitSet reachable = transitiveClosure.reachableFrom(i);
            for (int j = reachable.nextSetBit(0); j >= 0; j = reachable.nextSetBit(j + 1)) {
                // Same blocking rule as in the constructor, restricted to unordered tasks on the
                // next active processor.
                if (allocation.duplicateTasksMap[i] != allocation.duplicateTasksMap[j] &&
                        allocation.getActiveProcIndexForDuplicateTask(j) == nextProc &&
                        allocation.taskProcs[allocation.duplicateTasksMap[i]].size() == 1) {
                    notFree[j] = true;
                }
            }
        }
        return notFree;
    }

    @Override
    public boolean isFullyExpanded() {
        boolean isFullyExpanded = false;
        // An empty ready list on the branching processor means no children, as in a complete
        // ordering.
        if (readyTasksForActiveProc[nextProc].isEmpty()) isFullyExpanded = true;
        else if (nextReadyTask >= readyTasksForActiveProc[nextProc].size()) isFullyExpanded = true;
        else if (fixedOrderForActiveProc[nextProc] && nextReadyTask > 0) isFullyExpanded = true;
        return isFullyExpanded;
    }

    @Override
    public Solution getSolution() {
        // Non-goal states have no schedule to build.
        if (!allocation.stateSpace.isGoal(this)) return null;
        int[] startTimesCopy = Arrays.copyOf(startTimeForTask, startTimeForTask.length);
        ClassicHomogeneousSystem system = new ClassicHomogeneousSystem(allocation.stateSpace.noOfProcs);

        // Construct corresponding DuplicationSchedule
        DuplicationSchedule duplicationSchedule = new DuplicationSchedule<>(allocation.stateSpace.graph, system);
        ScheduleAssistant scheduleAssistant = new ScheduleAssistant<>(duplicationSchedule);

        for (int i = 0; i < allocation.duplicateTasksMap.length; i++) {
            //Find the next smallest start time to schedule first
            int nextMin = Integer.MAX_VALUE;
            int nextMinIndex = UNORDERED;
            // Selection by smallest start time, with the lowest index winning ties, so each
            // processor receives its tasks in time order on append.
            for (int j = 0; j < startTimesCopy.length; j++) {
                if (startTimesCopy[j] >= 0 && startTimesCopy[j] < nextMin) {
                    nextMin = startTimesCopy[j];
                    nextMinIndex = j;
                }
            }
            // Marks the pick as used so the next pass finds the following start time.
            startTimesCopy[nextMinIndex] = UNORDERED;

            //Schedule the task
            int taskID = nextMinIndex;
            TaskVertex task = allocation.stateSpace.tasks[allocation.duplicateTasksMap[taskID]];
            Proc proc = system.getProc(allocation.duplicateTaskToProc[taskID]);
            scheduleAssistant.appendTaskOnProc(task, proc, false);
        }

        duplicationSchedule.checkValidity();
        return new LibScheduleWrapper(duplicationSchedule);
    }

    @Override
    public void clear() {
        // Only the expansion pointer is reset; the ordering itself is untouched.
        nextReadyTask = 0;
    }

    /**
     * Updates the earliest execution start time of {@code task} and the fValue of the state
     *
     * @param duplicateTask the task to be scheduled
     * @param rankOnProc    the rank of the task on the current processor
     */
    private void updateEESTAndFValue(int duplicateTask, int rankOnProc) {
        int proc = allocation.duplicateTaskToProc[duplicateTask];
        int activeProc = allocation.getActiveProcIndexForDuplicateTask(duplicateTask);
        int procSpeed = allocation.stateSpace.targetSystem.getProcSpeed(proc);
        TaskVertex task = allocation.stateSpace.tasks[allocation.duplicateTasksMap[duplicateTask]];

        //calculate MAT, the maximum of all arrival times of its parents
        int candidateEEST = 0;

        //find the finish time of previous task on proc
        TIntArrayList tasksOnProc = orderingForActiveProc[activeProc];
        int procFinishTime = 0;
        // The first task on a processor is not delayed by a predecessor.
        if (rankOnProc > 0) {
            int prevTaskID = tasksOnProc.get(rankOnProc - 1);
            procFinishTime = startTimeForTask[prevTaskID] + allocation.stateSpace.tasks[allocation.duplicateTasksMap[prevTaskID]].weight() * procSpeed;
        }
        candidateEEST = procFinishTime;

        for (TaskVertex parent : allocation.stateSpace.graph.parents(task)) {
            //find the smallest data-ready time
            int minDRT = Integer.MAX_VALUE;
            // A task takes its data from whichever copy of the parent delivers first, so the
            // minimum over all copies is used.
            for (int dupParent : allocation.getDuplicateTaskIndices(parent.index())) {
                //DRT, data ready time of parent node
                int parentProc = allocation.duplicateTaskToProc[dupParent];
                int parentProcSpeed = allocation.stateSpace.targetSystem.getProcSpeed(parentProc);
                int parentStartTime = startTimeForTask[dupParent];
                int parentFinishTime = -1;
                //unscheduled parents fall back to their allocation top level
                if (parentStartTime == UNORDERED) {
                    // An unordered parent copy contributes its allocation top level as the
                    // earliest it could start.
                    parentFinishTime = allocation.duplicateAllocTopLevel[dupParent] + parent.weight() * parentProcSpeed;
                } else {
                    parentFinishTime = parentStartTime + parent.weight() * parentProcSpeed;
                }
                int commSpeed = allocation.stateSpace.targetSystem.getCommSpeedForProcs(parentProc, proc);
                // Communication is free only when both copies share the physical processor.
                // Example: a parent finishing at 5 with edge weight 3 and comm speed 2 arrives at
                // 11; a copy on the same processor finishing at 8 gives a data-ready time of 8.
                int commCost = (parentProc == proc) ? 0 : allocation.stateSpace.graph.edgeBetween(parent, task).weight() * commSpeed;
                minDRT = Math.min(minDRT, parentFinishTime + commCost);
            }
            candidateEEST = Math.max(candidateEEST, minDRT);
        }

        int oldEEST = startTimeForTask[duplicateTask];
        startTimeForTask[duplicateTask] = candidateEEST;

        //Update fValue
        int candidateFValue = 0;
        boolean earliestStarting = false;
        int[] duplicates = allocation.getDuplicateTaskIndices(allocation.duplicateTasksMap[duplicateTask]);
        // A task with a single copy is its own earliest copy; with several, each unordered copy
        // counts at its allocation top level.
        if (duplicates.length == 1) {
            earliestStarting = true;
        } else {
            int minStart = Integer.MAX_VALUE;
            for (int d : duplicates) {
                int dStart = startTimeForTask[d];
                if (dStart == UNORDERED) dStart = allocation.duplicateAllocTopLevel[d];
                minStart = Math.min(minStart, dStart);
            }
            if (minStart == startTimeForTask[duplicateTask]) earliestStarting = true;
        }
        // Only the earliest-starting copy carries the full allocation bottom level; later copies
        // contribute just their own execution time. On a tie in start time every tied copy counts
        // as earliest.
        int bottomLevel = earliestStarting ?
                allocation.duplicateAllocBottomLevel[duplicateTask] :
                task.weight() * procSpeed;
        int scheduledCriticalPath = startTimeForTask[duplicateTask] + bottomLevel;
        candidateFValue = scheduledCriticalPath;
        // Only the last task on the processor adds the load bound: its finish plus all remaining
        // weight, e.g. start 10, weight 4, speed 1, remaining 6 gives 20.
        if (rankOnProc == tasksOnProc.size() - 1) {
            int procWeight = startTimeForTask[duplicateTask] + task.weight() * procSpeed + unscheduledWeightForActiveProc[activeProc];
            candidateFValue = Math.max(candidateFValue, procWeight);
        }
        // The f-value only ever grows along a branch, keeping the bound monotone.
        fValue = Math.max(fValue, candidateFValue);

        // Past the upper bound the state will not be kept, so propagation stops early and later
        // start times may be left stale.
        if (fValue > allocation.stateSpace.getUpperBound())
            return;

        // if my start time has changed my childrens ECT has changed as well
        if (oldEEST != candidateEEST) {
            Iterator<TaskVertex> it = allocation.stateSpace.graph.childrenIterator(task);
            while (it.hasNext()) {
                TaskVertex child = it.next();
                for (int dupChild : allocation.getDuplicateTaskIndices(child.index())) {
                    if (startTimeForTask[dupChild] != UNORDERED) {
                        TIntArrayList childProc = orderingForActiveProc[allocation.getActiveProcIndexForDuplicateTask(dupChild)];
                        int childRank = -1;
                        // Linear search for the task's rank; the task is known to be ordered, so a
                        // match exists.
                        for (int i = 0; i < childProc.size(); i++) {
                            if (childProc.get(i) == dupChild) childRank = i;
                        }
                        updateEESTAndFValue(dupChild, childRank);
                    }
                }
            }
            //children on the same proc might have changed ESTs as well
            if (rankOnProc < tasksOnProc.size() - 1) {
                updateEESTAndFValue(orderingForActiveProc[activeProc].get(rankOnProc + 1), rankOnProc + 1);
            }
        }
    }

    /**
     * Checks whether the ready list can be reordered to prescribe a fixed order. Replaces the given ready list with the
     * new reordering
     *
     * @param proc          active processor to which the tasks are assigned
     * @param readyTasks    the new ready list
     * @param oldReadyTasks the previous ready list
     */
    private void fixedOrderReadyList(int proc, List<Integer> readyTasks, List<Integer> oldReadyTasks) {
        // Unchanged ready list: keep the flag and order already computed for it.
        if (readyTasks.equals(oldReadyTasks)) return;
        // Zero or one ready task leaves nothing to order.
        if (readyTasks.size() <= 1) {
            fixedOrderForActiveProc[proc] = false;
            return;
        }
        fixedOrderForActiveProc[proc] = false;
        boolean fixedOrderOK = true;
        TaskVertex commonChild = null;
        TaskVertex commonParent = null;
        boolean fork = false;
        boolean join = false;

        //Now detect any of the five cases that precribe a different type of fixed order
        TaskGraph<TaskVertex, CommEdge<TaskVertex>> graph = allocation.stateSpace.graph;
        for (int readyTaskIndex : readyTasks) {
            // Any duplicated ready task rules out a fixed order.
            if (allocation.taskProcs[allocation.duplicateTasksMap[readyTaskIndex]].size() > 1) {
                fixedOrderOK = false;
                break;
            }

            TaskVertex readyTask = allocation.stateSpace.tasks[allocation.duplicateTasksMap[readyTaskIndex]];
            //Children: at most one, not duplicated, and shared by all ready tasks (join)
            int noOfChilds = graph.outDegree(readyTask);
            if (noOfChilds > 1) {
                fixedOrderOK = false;
                break;
            }
            if (noOfChilds == 1 &&
                    allocation.taskProcs[graph.children(readyTask).iterator().next().index()].size() > 1) {
                fixedOrderOK = false;
                break;
            }
            if (noOfChilds == 1) {
                join = true;
                TaskVertex child = graph.childrenIterator(readyTask).next();
                // Reference comparison; the first child seen becomes the common child and any
                // different one ends the check.
                if (child != commonChild) {
                    if (commonChild != null) {
                        fixedOrderOK = false;
                        break;
                    }
                    commonChild = child;
                }
            }
            //Parents: at most one, not duplicated, and shared by all ready tasks (fork)
            int noOfParents = graph.inDegree(readyTask);
            if (noOfParents > 1) {
                fixedOrderOK = false;
                break;
            }
            if (noOfParents == 1 &&
                    allocation.taskProcs[graph.parents(readyTask).iterator().next().index()].size() > 1) {
                fixedOrderOK = false;
                break;
            }
            if (noOfParents == 1) {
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
            //Reorder the tasks according to the order detection cases and AFAP cases
            Collections.sort(readyTasks, new Comparator<Integer>() {
                @Override
                public int compare(Integer taskID0, Integer taskID1) {
                    TaskVertex task0 = allocation.stateSpace.tasks[allocation.duplicateTasksMap[taskID0]];
                    TaskVertex task1 = allocation.stateSpace.tasks[allocation.duplicateTasksMap[taskID1]];
                    //Ascending data arrival time from the single parent
                    int inEdgeCost0 = 0;
                    int inEdgeCost1 = 0;
                    if (graph.inDegree(task0) == 1) {
                        TaskVertex parent0 = graph.parentsIterator(task0).next();
                        // Only the first copy of the parent is considered, and an unordered parent
                        // is taken as starting at 0. Example: parent start 2, weight 3, speed 1,
                        // edge 4, comm speed 1 gives an arrival of 9.
                        int parentID0 = allocation.getDuplicateTaskIndices(parent0.index())[0];
                        int parent0ProcSpeed = allocation.stateSpace.targetSystem.getProcSpeed(allocation.duplicateTaskToProc[parentID0]);
                        int parent0CommSpeed = allocation.stateSpace.targetSystem.getCommSpeedForProcs(allocation.duplicateTaskToProc[parentID0], allocation.duplicateTaskToProc[taskID0]);
                        inEdgeCost0 = (startTimeForTask[parentID0] != UNORDERED ? startTimeForTask[parentID0] : 0) + parent0.weight() * parent0ProcSpeed + graph.edgeBetween(parent0, task0).weight() * parent0CommSpeed;
                    }
                    if (graph.inDegree(task1) == 1) {
                        TaskVertex parent1 = graph.parentsIterator(task1).next();
                        int parentID1 = allocation.getDuplicateTaskIndices(parent1.index())[0];
                        int parent1ProcSpeed = allocation.stateSpace.targetSystem.getProcSpeed(allocation.duplicateTaskToProc[parentID1]);
                        int parent1CommSpeed = allocation.stateSpace.targetSystem.getCommSpeedForProcs(allocation.duplicateTaskToProc[parentID1], allocation.duplicateTaskToProc[taskID1]);
                        inEdgeCost1 = (startTimeForTask[parentID1] != UNORDERED ? startTimeForTask[parentID1] : 0) + parent1.weight() * parent1ProcSpeed + graph.edgeBetween(parent1, task1).weight() * parent1CommSpeed;
                    }
                    // Primary key is ascending arrival time from the single parent; tasks without
                    // a parent count as 0.
                    if (inEdgeCost0 != inEdgeCost1) {
                        return inEdgeCost0 - inEdgeCost1;
                    }

                    //Tie break on descending outgoing communication cost
                    int outEdgeCost0 = 0;
                    int outEdgeCost1 = 0;
                    if (graph.outDegree(task0) == 1) {
                        TaskVertex child = graph.childrenIterator(task0).next();
                        int childID = allocation.getDuplicateTaskIndices(child.index())[0];
                        int childCommSpeed = allocation.stateSpace.targetSystem.getCommSpeedForProcs(allocation.duplicateTaskToProc[taskID0], allocation.duplicateTaskToProc[childID]);
                        outEdgeCost0 = graph.edgeBetween(task0, child).weight() * childCommSpeed;
                    }
                    if (graph.outDegree(task1) == 1) {
                        TaskVertex child = graph.childrenIterator(task1).next();
                        int childID = allocation.getDuplicateTaskIndices(child.index())[0];
                        int childCommSpeed = allocation.stateSpace.targetSystem.getCommSpeedForProcs(allocation.duplicateTaskToProc[taskID1], allocation.duplicateTaskToProc[childID]);
                        outEdgeCost1 = graph.edgeBetween(task1, graph.childrenIterator(task1).next()).weight() * childCommSpeed;
                    }
                    // Ties go to the larger outgoing communication cost first, then to task index
                    // so the order is deterministic.
                    if (outEdgeCost0 != outEdgeCost1) {
                        return outEdgeCost1 - outEdgeCost0;
                    }

                    return task0.index() - task1.index();
                }
            });
            //Detect case 5 with a linear scan for max in non-ascending order
            if (fork && join) {
                // Starting at MAX_VALUE lets the first task always pass.
                int outEdgeCost = Integer.MAX_VALUE;
                Iterator<Integer> it = readyTasks.iterator();
                while (it.hasNext()) {
                    Integer nextID = it.next();
                    TaskVertex next = allocation.stateSpace.tasks[allocation.duplicateTasksMap[nextID]];
                    int commSpeed = allocation.stateSpace.targetSystem.getCommSpeedForProcs(allocation.duplicateTaskToProc[nextID], allocation.taskProcs[commonChild.index()].get(0));
                    CommEdge edge = graph.edgeBetween(next, commonChild);
                    // A task with no edge to the common child counts as cost -1, so any later task
                    // with an edge breaks the order.
                    int cost = edge != null ? edge.weight() * commSpeed : -1;
                    if (cost > outEdgeCost) {
                        return;
                    }
                    outEdgeCost = cost;
                }
            }
            // From here on the processor gets a single child, the first task of the sorted list.
            fixedOrderForActiveProc[proc] = true;
            fixedOrderAtLeastOnce = true;
            allocation.stateSpace.LOG.incStatesWithFixedOrder();
        }
    }

    @Override
    public String toString() {
        // Goal states print their full schedule, built anew on each call.
        return allocation.stateSpace.isGoal(this) ? getSolution().toString() : "f: " + fValue;
    }
}
