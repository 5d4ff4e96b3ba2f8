/*
 * Builds the allocation half of a schedule search. Each state assigns the next task, in task-index
 * order, to a processor, and the root state has no tasks assigned. Processors are grouped into
 * categories. Within a category, a task may join any partition already in use or open one new
 * partition while the category has processors left. Children come either lazily through nextChild,
 * which advances a category/partition cursor, or by position through getChild; both build them
 * with growState. Each child's f value comes from the state space's allocation bound finder, such
 * as the nested bound classes, which read the top levels that growState stores. A fully allocated
 * state's only child is an OrderState.
 */
package eltaria.states;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.stream.IntStream;

import eltaria.common.Allocation;
import eltaria.common.Solution;
import eltaria.states.lowerbound.LowerBoundFinder;
import eltaria.statespaces.AOStateSpace;
import eltaria.statespaces.SchedulingStateSpace;

import solrebex.schedule.TaskVertex;

/**
 * The inherited fValue holds this state's lower bound on the schedule length; growState never lets
 * a child's value fall below its parent's.
 */
public class AllocState extends AOState {

    /**
     * Shared by every state of one search, because the copy constructor copies the reference and
     * not the object.
     */
    private final SchedulingStateSpace stateSpace;

    // the number of the next processor category to consider for mapping
    private int nextProcCategory;

    // index of the partition within the current processor category to consider for mapping
    private int nextPartition;

    // the number of the next task to be mapped to a processor
    private int nextReadyTask;

    // for each task, store the index of the processor to which it is mapped
    // if a task is not mapped to any processor, its entry is -1
    private final int[] taskToProc;

    // the start time for each task based on the current (partial) allocation
    public final int[] allocatedTopLevels;

    // number of partitions on each class of identical processors in this state
    private final int[] numPartitionsForCategory;

    @Override
    protected int compare(State other) {
        // Only other AllocStates can be compared; any other State type makes this cast throw
        // ClassCastException.
        AllocState sa = (AllocState) other;
        //first: number of partitions - more is lexicographically smaller
        int numPartitions = IntStream.of(numPartitionsForCategory).sum();
        int otherNumPartitions = IntStream.of(sa.numPartitionsForCategory).sum();

        if (numPartitions != otherNumPartitions) {
            // Example: a state with 3 partitions compared against one with 2 returns 2 - 3 = -1,
            // so the state using more partitions sorts first.
            return otherNumPartitions - numPartitions;
        }

        //then: compare allocations. first differing entry is decisive - lower proc number wins (-1 not allocated = lowest).
        for (int i = 0; i < taskToProc.length; ++i) {
            if (taskToProc[i] != sa.taskToProc[i]) {
                return taskToProc[i] - sa.taskToProc[i];
            }
        }

        //states otherwise equal
        return 0;
    }


    /**
     * Creates a new AllocState representing the start of the allocation search at the root node of the search tree.
     */
    public AllocState(SchedulingStateSpace stateSpace) {
        this.stateSpace = stateSpace;
        this.nextReadyTask = 0;
        this.taskToProc = new int[stateSpace.noOfTasks];
        Arrays.fill(this.taskToProc, -1);
        this.allocatedTopLevels = new int[stateSpace.noOfTasks];
        // Every category starts with zero partitions, so the first task can only open partition 0
        // of some category.
        this.numPartitionsForCategory = new int[stateSpace.targetSystem.getNumCategories()];
        this.nextPartition = 0;
        this.nextProcCategory = 0;

        //needs to be done at the end because it uses fields of this state.
        this.fValue = ((AOStateSpace) stateSpace).allocBoundFinder.findLowerBound(this);
    }


    /**
     * Copy constructor.
     */
    public AllocState(AllocState copy) {
        this.stateSpace = copy.stateSpace;
        this.fValue = copy.fValue;
        this.nextProcCategory = copy.nextProcCategory;
        this.nextPartition = copy.nextPartition;
        this.nextReadyTask = copy.nextReadyTask;
        // The arrays are copied so that filling in a child never changes its parent.
        this.taskToProc = Arrays.copyOf(copy.taskToProc, copy.taskToProc.length);
        this.allocatedTopLevels = Arrays.copyOf(copy.allocatedTopLevels, copy.allocatedTopLevels.length);
        this.numPartitionsForCategory = Arrays.copyOf(copy.numPartitionsForCategory, copy.numPartitionsForCategory.length);
    }

    public SchedulingStateSpace getStateSpace() {
        return this.stateSpace;
    }

    @Override
    public State nextChild() {
        // Depth noOfTasks means every task has a processor. Moving all cursors past their ends
        // makes isFullyExpanded true and getDepth return noOfTasks + 1, so the ordering child is
        // handed out at most once.
        if (getDepth() == this.stateSpace.noOfTasks) {
            // the entire allocation is assigned --> ordering search can start
            this.nextProcCategory = this.stateSpace.targetSystem.getNumCategories();
            this.nextPartition = this.stateSpace.noOfProcs;
            this.nextReadyTask = this.stateSpace.noOfTasks + 1;

            // When the state space is set not to continue, a complete allocation is a leaf.
            if (((AOStateSpace)this.stateSpace).continueToOrdering) {
                return new OrderState(this);
            } else {
                return null;
            }
        } else if (isFullyExpanded()) {
            return null;
        }
        // this else-case will be entered for each allocating state expansion.
        else {
            int procCategory = this.nextProcCategory;
            int partition = this.nextPartition;

            // The cursor moves before the child is built: the captured pair is the child returned
            // now, and the cursor already names the next one.
            this.nextPartition++;

            //check if we need to move to the next proc category
            int currentPartitions = this.numPartitionsForCategory[this.nextProcCategory];
            int maxPartitions = this.stateSpace.targetSystem.getNumProcsInCategory(this.nextProcCategory);
            // Example: a category with 4 processors and 2 partitions in use offers partitions 0, 1
            // and the new partition 2, moving on when the cursor reaches 3. With all 4 in use it
            // moves on at 4, so no fifth partition is offered; this matches childrenInCategory.
            if ((currentPartitions == maxPartitions && this.nextPartition == currentPartitions)
                    || this.nextPartition > currentPartitions){
                this.nextPartition = 0;
                this.nextProcCategory++;
            }

            return growState(this.nextReadyTask, procCategory, partition);
        }
    }

    /**
     * Returns a new child with taskID on the given partition and leaves this state unchanged. A
     * partitionID equal to the current count means a new partition. Category, partition or task
     * indices beyond range throw IllegalArgumentException.
     */
    public AllocState growState(int taskID, int procCategoryID, int partitionID) {
        if (procCategoryID >= this.stateSpace.targetSystem.getNumCategories()) {
            throw new IllegalArgumentException("Invalid proc category ID.");
        }

        if (partitionID > this.numPartitionsForCategory[procCategoryID]) {
            throw new IllegalArgumentException("Invalid partition ID");
        }

        if (taskID >= this.stateSpace.noOfTasks) {
            throw new IllegalArgumentException("Invalid task ID");
        }

        AllocState child = new AllocState(this);

        //check if we need to create a new partition on this proc category
        if (partitionID == this.numPartitionsForCategory[procCategoryID]
                && this.numPartitionsForCategory[procCategoryID] < this.stateSpace.targetSystem.getNumProcsInCategory(procCategoryID)) {
            // The count grows only while processors remain, so the partition numbers stay below
            // the category size.
            child.numPartitionsForCategory[procCategoryID]++;
        }

        // Partitions map to consecutive processor indices from the category's first processor; for
        // example, first index 4 and partition 2 give processor 6.
        child.taskToProc[taskID] = this.stateSpace.targetSystem.getFirstProcIndexForCategory(procCategoryID) + partitionID;

        child.nextReadyTask++;
        // The child's cursor restarts at the first category for the next task.
        child.nextPartition = 0;
        child.nextProcCategory = 0;

        //when pruning equivalent tasks, start expanding the next task from the partition of its virtual parent
        if (this.stateSpace.parameters.pruneEquivalentTasks && child.nextReadyTask < this.stateSpace.noOfTasks) {
            // With equivalent-task pruning, a next task that has a virtual parent starts its
            // enumeration at that parent's processor, so no earlier category or partition is tried
            // for it. The parent's entry is read from child.taskToProc, so it must already be
            // allocated.
            Iterator<TaskVertex> virtParents = this.stateSpace.graph.virtualParents(this.stateSpace.tasks[child.nextReadyTask]);
            if (virtParents.hasNext()) {

                int parentProc = child.taskToProc[virtParents.next().index()];
                child.nextProcCategory = this.stateSpace.targetSystem.getCategoryForProcID(parentProc);
                // Example: a parent on processor 6 in a category whose first index is 4 makes the
                // next task start at partition 2.
                child.nextPartition = parentProc - this.stateSpace.targetSystem.getFirstProcIndexForCategory(child.nextProcCategory);

                this.stateSpace.LOG.incStatesPrunedIdenticalTasks(parentProc);
            }
        }

        //compute the top level of the allocated node.
        int procID = child.taskToProc[taskID];
        // Reads this state's arrays; the predecessors' entries are the same in the child because
        // only taskID's entry changed.
        child.allocatedTopLevels[taskID] = getAllocatedTopLevel(taskID, procID);

        // The bound is computed after the top level is stored because the bound finders read the
        // last task's entry.
        int candidateF = ((AOStateSpace) this.stateSpace).allocBoundFinder.findLowerBound(child);
        if (candidateF > this.fValue) {
            child.fValue = candidateF;
        }

        return child;
    }

    @Override
    public int getDepth() {
        // Tasks are allocated strictly in index order, so the depth equals the number of allocated
        // tasks.
        return nextReadyTask;
    }

    @Override
    public int numChildren() {
        if (isFullyExpanded()) {
            return 0;
        }
        //in case it is time to start ordering
        if (getDepth() == this.stateSpace.noOfTasks) {
            return 1;
        }

        // Example: categories of 4 and 2 processors with 2 and 0 partitions in use give 3 + 1 = 4
        // children. The count is 0 once isFullyExpanded holds, which depends on the nextChild
        // cursor.
        return IntStream.range(0, this.numPartitionsForCategory.length).map(this::childrenInCategory).sum();
    }

    /** The partitions of the category, and a new one while the category has processors left */
    private int childrenInCategory(int category) {
        return Math.min(this.numPartitionsForCategory[category] + 1, this.stateSpace.targetSystem.getNumProcsInCategory(category));
    }

    @Override
    public State getChild(int index) {
        if (index >= numChildren()) {
            return null;
        }

        // Unlike nextChild, this returns the ordering child without checking continueToOrdering.
        if (getDepth() == this.stateSpace.noOfTasks) {
            return new OrderState(this);
        }
        int count = 0;
        int procCategoryID = -1;
        int partitionID = -1;

        // Steps through the categories, adding up each category's child count until the index
        // falls inside one; what is left of the index is the partition. With counts 3 and 1, index
        // 3 gives category 1, partition 0, a new partition on an unused category.
        for (int i = 0; i < this.numPartitionsForCategory.length && procCategoryID < 0; i++) {
            int childrenInCategory = childrenInCategory(i);
            if (index < count + childrenInCategory) {
                procCategoryID = i;
                partitionID = index - count;
            }
            count += childrenInCategory;
        }
        if (procCategoryID < 0) {
            return null;
        }

        return growState(this.nextReadyTask, procCategoryID, partitionID);
    }

    @Override
    public boolean isFullyExpanded() {
        // Exhausted either after the ordering child was produced (depth noOfTasks + 1) or once the
        // cursor passes the last category.
        return nextReadyTask >= this.stateSpace.noOfTasks + 1 || nextProcCategory >= this.stateSpace.targetSystem.getNumCategories();
    }

    @Override
    public Solution getSolution() {
        return new Allocation(this);
    }

    @Override
    public void clear() {
        // Restarts the enumeration at category 0, partition 0; a start position set by
        // equivalent-task pruning is not restored.
        this.nextPartition = 0;
        this.nextProcCategory = 0;
    }

    public int noOfPartitions() {
        // The sum of partitions over all categories, which is the number of distinct processors in
        // use.
        return IntStream.of(this.numPartitionsForCategory).sum();
    }

    /**
     * Each predecessor's finish time is its top level plus its weight times its processor's speed
     * factor, plus edge weight times the communication factor when the two tasks sit on different
     * processors. Example: a top level of 5, weight 3 and speed 2 finish at 11; an edge of 4 with
     * factor 1 gives 15, but on the same processor the result is 11. Tasks without parents get 0.
     * Each predecessor must already be allocated.
     */
    private int getAllocatedTopLevel(int taskID, int procID) {
        // the start time of a task under some allocation is the maximum among the finishing times of all predecessors plus communication

        int max = 0;
        TaskVertex task = this.stateSpace.tasks[taskID];

        // now we iterate over all predecessors and check their finishing time
        for (TaskVertex p: this.stateSpace.graph.parents(task)) {
            int predProc = this.taskToProc[p.index()];
            int predProcSpeed = this.stateSpace.targetSystem.getProcSpeed(predProc);
            int commSpeed = this.stateSpace.targetSystem.getCommSpeedForProcs(predProc, procID);
            int edgeWeight = predProc == procID ? 0 : this.stateSpace.graph.edgeBetween(p, task).weight() * commSpeed;
            int candidateTopLevel = this.allocatedTopLevels[p.index()] + edgeWeight + p.weight() * predProcSpeed;
            max = Math.max(max, candidateTopLevel);
        }
        return max;
    }

    public int[] getAllocationAsArray() {
        // A copy, so callers cannot change this state's mapping.
        return Arrays.copyOf(this.taskToProc, this.taskToProc.length);
    }

    public int[] getAllocatedTopLevels() {
        return Arrays.copyOf(allocatedTopLevels, allocatedTopLevels.length);
    }

    public List<TaskVertex> getTasksForProc(int procId) {
        // Filled in increasing task index; the list is empty when no task uses procId.
        List<TaskVertex> tasks = new ArrayList<TaskVertex>();

        for (int i = 0; i < this.taskToProc.length; i++) {
            if (this.taskToProc[i] == procId) {
                tasks.add(this.stateSpace.tasks[i]);
            }
        }
        return tasks;
    }

    /**
     * The last allocated task's top level plus its computation bottom level at the fastest speed.
     * Example: top level 10, bottom level 6 and fastest speed 1 give 16.
     */
    public static class AllocCritPathBound implements LowerBoundFinder<AllocState> {
        @Override
        public int findLowerBound(AllocState state) {
            // nextReadyTask - 1 is the most recently allocated task; it is -1 only at the root.
            int taskID = state.nextReadyTask - 1;
            int fastestProcSpeed = state.stateSpace.targetSystem.getFastestProcSpeed();

            if (taskID < 0) {
                // At the root there are no top levels yet, so the whole computation critical path
                // at the fastest speed is used.
                return state.stateSpace.graph.getCompCriticalPathLength() * fastestProcSpeed;
            }

            int critPath = state.allocatedTopLevels[taskID] + state.stateSpace.graph.getBottomLevelComp(state.stateSpace.tasks[taskID]) * fastestProcSpeed;

            return critPath;
        }
    }

    public static class AllocCritPathWithLoadBalanceBound implements LowerBoundFinder<AllocState> {
        @Override
        public int findLowerBound(AllocState state) {
            int taskID = state.nextReadyTask - 1;
            int fastestProcSpeed = state.stateSpace.targetSystem.getFastestProcSpeed();

            if (taskID < 0) {
                return state.stateSpace.graph.getCompCriticalPathLength() * fastestProcSpeed;
            }
            TaskVertex task = state.stateSpace.tasks[taskID];

            // Integer division happens before the multiplication, so a top load of 10 over 4
            // processors becomes 2 before scaling.
            int topBalancedLoad = (state.stateSpace.graph.getTopLoad(task) / state.stateSpace.targetSystem.getNumProcs()) * fastestProcSpeed;
            int bottomBalancedLoad = (state.stateSpace.graph.getBottomLoad(task) / state.stateSpace.targetSystem.getNumProcs()) * fastestProcSpeed;

            int topBound = Math.max(state.allocatedTopLevels[taskID], topBalancedLoad);
            int bottomBound = Math.max((state.stateSpace.graph.getBottomLevelComp(task) - task.weight()) * fastestProcSpeed, bottomBalancedLoad);
            int critPath = topBound + task.weight() * state.stateSpace.targetSystem.getProcSpeed(state.taskToProc[taskID]) + bottomBound;

            return critPath;
        }
    }


    /**
     * The total work on the last allocated task's processor, scaled by that processor's speed
     * factor.
     */
    public static class AllocProcLoad implements LowerBoundFinder<AllocState> {

        @Override
        public int findLowerBound(AllocState state) {
            int taskID = state.nextReadyTask - 1;
            if (taskID < 0) {
                int fastestProcSpeed = state.stateSpace.targetSystem.getFastestProcSpeed();

                // At the root this is the average task cost (integer division) at the fastest
                // speed.
                return (state.stateSpace.graph.getTotalComputationCost() / state.stateSpace.noOfTasks) * fastestProcSpeed;
            }

            int sum = 0;
            int procId = state.taskToProc[taskID];
            int procSpeedFactor = state.stateSpace.targetSystem.getProcSpeed(procId);

            for (int i = 0; i < state.taskToProc.length; i++) {
                if (state.taskToProc[i] == procId) {
                    sum += state.stateSpace.tasks[i].weight() * procSpeedFactor;
                }
            }

            return sum;
        }
    }


    public static class AllocProcLoadWithTopAndBottomLevelBound implements LowerBoundFinder<AllocState> {
        @Override
        public int findLowerBound(AllocState state) {
            int taskID = state.nextReadyTask - 1;
            if (taskID < 0) {
                int fastestProcSpeed = state.stateSpace.targetSystem.getFastestProcSpeed();
                return (state.stateSpace.graph.getTotalComputationCost() / state.stateSpace.noOfTasks) * fastestProcSpeed;
            }

            // Neither minimum stays at MAX_VALUE, because the last allocated task is itself on
            // procID.
            int sum = 0;
            int minAtl = Integer.MAX_VALUE;
            int minBtl = Integer.MAX_VALUE;
            int procID = state.taskToProc[taskID];
            int procSpeedFactor = state.stateSpace.targetSystem.getProcSpeed(procID);
            int fastestProcSpeed = state.stateSpace.targetSystem.getFastestProcSpeed();


            for (int i = 0; i < state.taskToProc.length; i++) {
                if (state.taskToProc[i] == procID) {
                    int weight = state.stateSpace.tasks[i].weight() * procSpeedFactor;
                    sum += weight;
                    minAtl = Math.min(minAtl, state.allocatedTopLevels[i]);
                    minBtl = Math.min(minBtl, state.stateSpace.graph.getBottomLevelComp(state.stateSpace.tasks[i]) * fastestProcSpeed - state.stateSpace.tasks[i].weight() * fastestProcSpeed);
                }
            }

            // The load, plus the earliest top level and the smallest remaining tail among that
            // processor's tasks.
            return sum + minAtl + minBtl;
        }
    }

    /**
     * Simulates the processor twice. Forward, in ascending top-level order, each task starts at
     * the later of its top level and the previous task's end, and the smallest tail is added.
     * Backward, tails act as release times, and the smallest top level is added. The larger of the
     * two results is returned.
     */
    public static class AllocProcLoadWithAllIdleTimeBound implements LowerBoundFinder<AllocState> {
        @Override
        public int findLowerBound(AllocState state) {
            int taskID = state.nextReadyTask - 1;
            if (taskID < 0) {
                int fastestProcSpeed = state.stateSpace.targetSystem.getFastestProcSpeed();
                return (state.stateSpace.graph.getTotalComputationCost() / state.stateSpace.noOfTasks) * fastestProcSpeed;
            }

            int procId = state.taskToProc[taskID];
            int procSpeedFactor = state.stateSpace.targetSystem.getProcSpeed(procId);
            int fastestProcSpeed = state.stateSpace.targetSystem.getFastestProcSpeed();

            // Never empty after the loop, since the last allocated task is on procId, so get(0)
            // below is valid.
            List<TaskVertex> tasksOnProc = new ArrayList<>();
            int minAtl = Integer.MAX_VALUE;
            int minBtl = Integer.MAX_VALUE;

            for (int i = 0; i < state.taskToProc.length; i++) {
                if (state.taskToProc[i] == procId) {
                    tasksOnProc.add(state.stateSpace.tasks[i]);
                    minAtl = Math.min(minAtl, state.allocatedTopLevels[i]);
                    minBtl = Math.min(minBtl, state.stateSpace.graph.getBottomLevelComp(state.stateSpace.tasks[i]) * fastestProcSpeed - state.stateSpace.tasks[i].weight() * fastestProcSpeed);
                }
            }

            tasksOnProc.sort(new Comparator<TaskVertex>() {
                @Override
                public int compare(TaskVertex o1, TaskVertex o2) {
                    return state.allocatedTopLevels[o1.index()] - state.allocatedTopLevels[o2.index()];
                }
            });

            int endTime1 = state.allocatedTopLevels[tasksOnProc.get(0).index()] + tasksOnProc.get(0).weight() * procSpeedFactor;

            for (int i = 1; i < tasksOnProc.size(); i++) {
                // Example: top levels 0 and 2, weights 3 and 1, speed factor 1. The first task
                // ends at 3, and the second starts at max(2, 3) = 3 and ends at 4; idle time is
                // added only when a top level lies beyond the previous end.
                int startTime = Math.max(state.allocatedTopLevels[tasksOnProc.get(i).index()], endTime1);
                endTime1 = startTime + tasksOnProc.get(i).weight() * procSpeedFactor;
            }

            int asapBound = endTime1 + minBtl;

            tasksOnProc.sort(new Comparator<TaskVertex>() {
                @Override
                public int compare(TaskVertex o1, TaskVertex o2) {
                    // Orders tasks by ascending bottom level minus own weight, unscaled.
                    int blMinusTask1 = state.stateSpace.graph.getBottomLevelComp(o1) - o1.weight();
                    int blMinusTask2 = state.stateSpace.graph.getBottomLevelComp(o2) - o2.weight();
                    int descBottomLevel = blMinusTask1 - blMinusTask2;

                    return descBottomLevel;
                }
            });

            int endTime2 = (state.stateSpace.graph.getBottomLevelComp(tasksOnProc.get(0)) - tasksOnProc.get(0).weight()) * fastestProcSpeed + tasksOnProc.get(0).weight() * procSpeedFactor;

            for (int i = 1; i < tasksOnProc.size(); i++) {
                // Mirrors the forward pass: each task's tail acts as its earliest start in
                // reversed time, and tasks run back to back at the actual speed factor.
                int blMinusTask = (state.stateSpace.graph.getBottomLevelComp(tasksOnProc.get(i)) - tasksOnProc.get(i).weight()) * fastestProcSpeed;
                int startTime = Math.max(blMinusTask, endTime2);
                endTime2 = startTime + tasksOnProc.get(i).weight() * procSpeedFactor;
            }

            int alapBound = endTime2 + minAtl;

            // Both passes are ways to place the same tasks on one processor, so the larger result
            // is kept as the bound.
            return Math.max(asapBound, alapBound);
        }
    }

    @Override
    public String toString() {
        // Only the f value is printed; the allocation itself is not shown.
        StringBuilder s = new StringBuilder("");
        s.append("f: ");
        s.append(this.fValue);
        return s.toString();
    }
}
