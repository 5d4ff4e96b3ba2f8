package eltaria.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import eltaria.states.AllocState;
import eltaria.statespaces.SchedulingStateSpace;

import solrebex.schedule.CommEdge;
import solrebex.schedule.ScheduledTask;
import solrebex.schedule.TaskVertex;
import solrebex.schedule.model.Proc;

/**
 * A task-to-processor allocation with allocation-aware top and bottom levels. It is built either
 * from an AO state or from an ELS schedule.
 */
public class Allocation implements Solution<Allocation> {

    /** the state space used to find the solution */
    public SchedulingStateSpace stateSpace;

    /**
     * Indexed by the task's position in stateSpace.tasks; each value is a processor ID.
     */
    public final int[] taskToProc;
    public final int[] allocatedTopLevels; // longest path to each task, excluding its execution time (like t-level)
    public final int[] allocatedBottomLevels; // longest path from each task, including its execution time (like b-level)
    public final int numActiveProcs;
    public final List<Integer> activeProcs;
    public final int fValue;
    private solrebex.schedule.Schedule<TaskVertex, CommEdge<TaskVertex>, Proc> schedule;

    /**
     * Initialise a new allocation from a valid AllocState found by AO
     */
    public Allocation(AllocState _allocState) {
        this.stateSpace = _allocState.getStateSpace();
        this.taskToProc = _allocState.getAllocationAsArray();
        this.allocatedTopLevels = _allocState.getAllocatedTopLevels();
        // Left empty because it is filled below from children's entries, which must be computed
        // first.
        this.allocatedBottomLevels = new int[stateSpace.noOfTasks]; // needs to be calculated in order
        this.numActiveProcs = _allocState.noOfPartitions();
        this.fValue = _allocState.getFValue();

        // Needs stateSpace and taskToProc, so it must run after the assignments above.
        calculateAllocatedBottomLevels();

        // assign some active processor IDs
        this.activeProcs = new ArrayList<>();
        // Active processors are listed in order of first use by task index. For example, [2,0,2,5]
        // gives [2,0,5], so processor 2 has active index 0.
        for (int i = 0; i < taskToProc.length; i++) {
            if (!activeProcs.contains(taskToProc[i]))
                activeProcs.add(taskToProc[i]);
        }

    }

    /**
     * Initialise an allocation from a schedule found by ELS; the task allocation and levels
     * are filled in once the state space is set
     */
    public Allocation(solrebex.schedule.Schedule<TaskVertex, CommEdge<TaskVertex>, Proc> schedule) {

        this.schedule = schedule;

        // The arrays stay zero-filled until setStateSpace is called. fValue is fixed at 0, so
        // cost() returns 0 for these allocations.
        int numTasks = schedule.taskSchedules().size();
        this.taskToProc = new int[numTasks];
        this.allocatedTopLevels = new int[numTasks];
        this.allocatedBottomLevels = new int[numTasks];
        // Counts distinct Proc objects used by the schedule.
        this.numActiveProcs = (int) schedule.taskSchedules().stream().map(ScheduledTask::processor).distinct().count();
        this.activeProcs = new ArrayList<>();
        this.fValue = 0;
    }

    public void setStateSpace(SchedulingStateSpace stateSpace) {
        this.stateSpace = stateSpace;
        // Top and bottom levels both read taskToProc, so it must be filled first.
        setTaskToProc();
        calculateAllocatedTopLevels(); // top level is not given by ELS schedule
        calculateAllocatedBottomLevels();
    }

    /**
     * Set the taskToProc allocation from the input schedule.
     */
    private void setTaskToProc() {
        for (ScheduledTask<TaskVertex, Proc> st : schedule.taskSchedules()) {
            // Tasks are matched by name, taking the first match. A scheduled task whose name is
            // absent leaves -1, and the write below then throws ArrayIndexOutOfBoundsException.
            int taskID = -1;
            for (int i = 0; i < stateSpace.tasks.length; i++) {
                if (st.task().name().equals(stateSpace.tasks[i].name())) {
                    taskID = i;
                    break;
                }
            }

            // Processor IDs must be decimal integers, otherwise NumberFormatException is thrown.
            this.taskToProc[taskID] = Integer.parseInt(st.processor().id());
        }

        // assign some active processor IDs
        for (int i = 0; i < taskToProc.length; i++) {
            if (!activeProcs.contains(taskToProc[i]))
                activeProcs.add(taskToProc[i]);
        }
    }

    /**
     * Calculates the top level of each task accounting for allocation, in topologically sorted order, i.e.
     * the length of the longest path to the task, excluding the computation weight of the task itself
     */
    private void calculateAllocatedTopLevels() {
        // Assumes stateSpace.tasks is in topological order and tasks[i].index() == i, so every
        // parent's top level is already final.
        for (int i = 0; i < stateSpace.noOfTasks; i++) {
            TaskVertex task = stateSpace.tasks[i];
            int max = 0;
            for (TaskVertex parent : stateSpace.graph.parents(task)) {
                int parentProcSpeed = stateSpace.targetSystem.getProcSpeed(taskToProc[parent.index()]);
                // Cost on a processor is weight times speed factor, e.g. weight 3 at factor 2
                // costs 6.
                int parentWeight = parent.weight() * parentProcSpeed;
                int commSpeedFactor = stateSpace.targetSystem.getCommSpeedForProcs(taskToProc[i], taskToProc[parent.index()]);
                // Communication is free between tasks on the same processor.
                int commCost = taskToProc[i] == taskToProc[parent.index()] ? 0 : stateSpace.graph.edgeBetween(parent, task).weight() * commSpeedFactor;
                max = Math.max(max, allocatedTopLevels[parent.index()] + parentWeight + commCost);
            }
            allocatedTopLevels[i] = max;
        }
    }

    /**
     * Calculates the bottom level of each task accounting for allocation, in reverse topologically sorted order, i.e.
     * the length of the longest path from the task, including the task's computation cost.
     */
    private void calculateAllocatedBottomLevels() {
        // Reverse topological order, so every child's bottom level is already computed.
        for (int i = stateSpace.noOfTasks - 1; i >= 0; i--) {
            TaskVertex task = stateSpace.tasks[i];
            int procSpeed = stateSpace.targetSystem.getProcSpeed(taskToProc[i]);
            int weight = task.weight() * procSpeed;
            int max = weight; // the bl is at least the weight of the node
            for (TaskVertex child : stateSpace.graph.children(task)) {
                int commSpeedFactor = stateSpace.targetSystem.getCommSpeedForProcs(taskToProc[i], taskToProc[child.index()]);
                int commCost = taskToProc[i] == taskToProc[child.index()] ? 0 : stateSpace.graph.edgeBetween(task, child).weight() * commSpeedFactor;
                max = Math.max(max, weight + commCost + allocatedBottomLevels[child.index()]);
            }
            allocatedBottomLevels[i] = max;
        }
    }

    /**
     * Returns an array of the total computational weight of each active processor in the allocation,
     * in active processor order
     */
    public int[] getTotalComputationalWeights() {
        // One slot per active processor, indexed by position in activeProcs rather than processor
        // ID.
        int[] weights = new int[numActiveProcs];
        for (int i = 0; i < stateSpace.noOfTasks; i++) {
            int procSpeed = stateSpace.targetSystem.getProcSpeed(taskToProc[i]);
            weights[getActiveProcIndexForTask(i)] += stateSpace.tasks[i].weight() * procSpeed;
        }
        return weights;
    }

    public boolean equals(Object o) {
        if (o instanceof Allocation) {
            Allocation other = (Allocation) o;
            // State spaces are compared by identity, so equal allocations from different state
            // space instances are not equal.
            return this.stateSpace == other.stateSpace && Arrays.equals(this.taskToProc, other.taskToProc);
        }
        return false;
    }

    /**
     * Gets the index of a processor relative to the active processors used by the allocation, e.g.
     * suppose processors 0, 2, and 5 are active, the index of processor 2 will be 1
     */
    public int getActiveProcIndexForTask(int taskID) {
        return activeProcs.indexOf(taskToProc[taskID]);
    }

    /**
     * More active processors sort first, e.g. 3 before 2. Ties are broken lexicographically on
     * taskToProc, which assumes both arrays have the same length.
     */
    @Override
    public int compareTo(Allocation allocation) {
        // allocations using more active processors come first
        if (this.numActiveProcs != allocation.numActiveProcs)
            return allocation.numActiveProcs - this.numActiveProcs;

        for (int i = 0; i < taskToProc.length; i++) {
            if (this.taskToProc[i] != allocation.taskToProc[i])
                return this.taskToProc[i] - allocation.taskToProc[i];
        }
        return 0;
    }

    @Override
    public int cost() {
        return fValue;
    }

    public String toString() {
        return Arrays.toString(taskToProc);
    }
}
