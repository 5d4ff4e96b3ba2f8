/*
 * Converts a duplication allocation state, in which a task may have copies on several processors,
 * into flat per-copy arrays used to compare and cost allocations. The constructor first computes
 * each copy's top level from its parents' copies. It then walks tasks in index order, and each
 * task's copies in list order, giving every copy one index that duplicateTasksMap,
 * duplicateTaskToProc and the two level arrays share. Processors are numbered compactly in
 * activeProcs by first use, and getDuplicateTaskIndices inverts the task map lazily with a cache.
 */
package eltaria.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import eltaria.states.DuplicationAllocState;
import eltaria.statespaces.SchedulingStateSpace;

import solrebex.schedule.TaskVertex;

public class DuplicationAllocation implements Solution<DuplicationAllocation> {

    public final SchedulingStateSpace stateSpace;

    /**
     * For each task index, the processors holding a copy of it; a list of size n means n copies of
     * that task.
     */
    public final List<Integer>[] taskProcs;
    /**
     * Parallel to taskProcs: entry j of task i is the top level of the copy on
     * taskProcs[i].get(j).
     */
    public final List<Integer>[] allocatedTopLevels; //tl based on the allocated processors
    public final List<Integer>[] allocatedBottomLevels;

    /**
     * Taken from the state's partition count rather than from activeProcs; it sizes the array in
     * getTotalComputationalWeights.
     */
    public final int numActiveProcs;
    public final List<Integer> activeProcs; // indices of processors actually being used
    public final int fValue;

    // one entry per task copy: the task it duplicates and the processor it runs on
    public final int[] duplicateTasksMap;
    public final int[] duplicateTaskToProc;

    public final int[] duplicateAllocTopLevel;
    public final int[] duplicateAllocBottomLevel;

    private final HashMap<Integer, int[]> duplicateTaskLists;



    public DuplicationAllocation(DuplicationAllocState dupAllocState) {
        this.stateSpace = dupAllocState.getStateSpace();

        this.taskProcs = dupAllocState.getAllocationAsArray();
        this.allocatedBottomLevels = dupAllocState.allocatedBottomLevels;
        this.allocatedTopLevels = new ArrayList[stateSpace.noOfTasks];
        for(int i = 0; i < taskProcs.length; i++){
            this.allocatedTopLevels[i] = new ArrayList<Integer>();
        }

        this.numActiveProcs = dupAllocState.noOfPartitions();
        this.fValue = dupAllocState.getFValue();
        // Must run after the empty lists above exist and before the flattening loop, which reads
        // them.
        calculateAllocatedTopLevels();
        activeProcs = new ArrayList<>();

        ArrayList<Integer> tempTaskMap = new ArrayList<>();
        ArrayList<Integer> tempTaskToProc = new ArrayList<>();
        ArrayList<Integer>  tempAllocTopLevel = new ArrayList<>();
        ArrayList<Integer>  tempAllocBottomLevel = new ArrayList<>();

        // Example: task 0 on processors [2] and task 1 on [0, 2] give duplicateTasksMap [0,1,1],
        // duplicateTaskToProc [2,0,2] and activeProcs [2,0].
        for(int i = 0; i < taskProcs.length; i++){
            for (int p : taskProcs[i]){
                tempTaskMap.add(i);
                tempTaskToProc.add(p);
                if (!activeProcs.contains(p)) {
                    activeProcs.add(p);
                }
            }
            for (int atl : allocatedTopLevels[i]){
                tempAllocTopLevel.add(atl);
            }
            for (int btl : allocatedBottomLevels[i]){
                tempAllocBottomLevel.add(btl);
            }

        }

        duplicateTasksMap = tempTaskMap.stream().mapToInt(i->i).toArray();
        duplicateTaskToProc = tempTaskToProc.stream().mapToInt(i->i).toArray();
        duplicateAllocTopLevel = tempAllocTopLevel.stream().mapToInt(i -> i).toArray();
        duplicateAllocBottomLevel = tempAllocBottomLevel.stream().mapToInt(i -> i).toArray();
        duplicateTaskLists = new HashMap<>();
    }


    /**
     * Fills allocatedTopLevels in task-index order while reading parents' entries, so every parent
     * needs a lower index than its child; otherwise the parent's list is still empty and get(k)
     * throws.
     */
    private void calculateAllocatedTopLevels(){
        for (int i = 0; i < stateSpace.noOfTasks; i++){
            // For each task

            TaskVertex task = stateSpace.tasks[i];

            for (int j = 0; j < taskProcs[i].size(); j++){
                // For each duplication

                int taskProc = taskProcs[i].get(j);

                // A task with no parents keeps top level 0.
                int max = 0;
                for (TaskVertex parent : stateSpace.graph.parents(task)) {


                    // Data from this parent arrives earliest from its best copy; if the parent has
                    // no copies the value stays Integer.MAX_VALUE.
                    int minAmongDupParents = Integer.MAX_VALUE;
                    for (int k = 0; k <  taskProcs[parent.index()].size(); k++){

                        int parentProc = taskProcs[parent.index()].get(k);
                        int parentProcSpeed = stateSpace.targetSystem.getProcSpeed(parentProc);
                        int parentWeight = parent.weight() * parentProcSpeed;

                        int commSpeedFactor = stateSpace.targetSystem.getCommSpeedForProcs(parentProc, taskProc);
                        // Example: parent copies on processors 0 and 1 with top levels 0 and 2,
                        // weight 3 at speed 1, child on processor 1, edge weight 4 with factor 1:
                        // 0+3+4=7 and 2+3+0=5, so the minimum is 5.
                        int commCost = taskProc == parentProc ? 0 : stateSpace.graph.edgeBetween(parent, task).weight()
                                * commSpeedFactor;

                        minAmongDupParents = Math.min(minAmongDupParents, allocatedTopLevels[parent.index()].get(k) +
                                parentWeight + commCost);
                    }


                    // The copy waits for its latest-arriving parent, hence the maximum over
                    // parents.
                    max = Math.max(minAmongDupParents, max);


                }

                allocatedTopLevels[i].add(max);
            }


        }
    }

    /**
     * Get an array of the total computational weights of each scheduled processor
     */
    public int[] getTotalComputationalWeights() {
        int[] weights = new int[numActiveProcs];
        for(int i = 0; i < duplicateTasksMap.length; i++){
            int procSpeed = stateSpace.targetSystem.getProcSpeed(duplicateTaskToProc[i]);
            // Weights are indexed by position in activeProcs rather than by processor number; each
            // copy adds its task weight times its processor's speed.
            weights[getActiveProcIndexForDuplicateTask(i)] +=
                    stateSpace.tasks[duplicateTasksMap[i]].weight() * procSpeed;
        }
        return weights;
    }


    /**
     * Returns a task's copy indices in ascending order; the array is built once, and later calls
     * return the cached instance, so changes to it persist.
     */
    public int[] getDuplicateTaskIndices(int taskID){
        int[] duplicateTaskIndices;
        if(duplicateTaskLists.containsKey(taskID)) duplicateTaskIndices = duplicateTaskLists.get(taskID);
        else {
            duplicateTaskIndices = new int[taskProcs[taskID].size()];
            int found = 0;
            for(int i = 0; i < duplicateTasksMap.length; i++) {
                if (duplicateTasksMap[i] == taskID) {
                    duplicateTaskIndices[found] = i;
                    found++;
                }
            }
            duplicateTaskLists.put(taskID, duplicateTaskIndices);
        }
        return duplicateTaskIndices;
    }


    /**
     * Compares duplication allocations.
     */
    @Override
    public boolean equals(Object o) {
        if(o instanceof DuplicationAllocation) {
            DuplicationAllocation other = (DuplicationAllocation)o;
            // Compares the state space by reference plus the per-copy task and processor arrays;
            // levels and f-value are ignored.
            return this.stateSpace == other.stateSpace
                    && Arrays.equals(this.duplicateTasksMap, other.duplicateTasksMap)
                    && Arrays.equals(this.duplicateTaskToProc, other.duplicateTaskToProc);
        }
        return false;
    }


    public int getActiveProcIndexForDuplicateTask(int duplicateTaskID) {
        return activeProcs.indexOf(duplicateTaskToProc[duplicateTaskID]);
    }


    @Override
    public int compareTo(DuplicationAllocation allocation) {
        // Order: more active processors first, then fewer copies, then the first differing copy
        // processor, then the first differing task; e.g. processors [0,1] against [0,2] give
        // 1-2=-1.
        if(numActiveProcs != allocation.numActiveProcs) {
            return allocation.numActiveProcs - numActiveProcs;
        } else { if(duplicateTasksMap.length != allocation.duplicateTasksMap.length) {
                return duplicateTasksMap.length - allocation.duplicateTasksMap.length;
        } else {
            for(int i = 0; i < duplicateTaskToProc.length; i++){
                if(duplicateTaskToProc[i] != allocation.duplicateTaskToProc[i]){
                    return duplicateTaskToProc[i] - allocation.duplicateTaskToProc[i];
                }
            }
            for(int i = 0; i < duplicateTasksMap.length; i++){
                if(duplicateTasksMap[i] != allocation.duplicateTasksMap[i]){
                    return duplicateTasksMap[i] - allocation.duplicateTasksMap[i];
                }
            }
        }
        }
        return 0;
    }

    @Override
    public int cost() {
        // The f-value is read from the state at construction and not recomputed.
        return this.fValue;
    }

    @Override
    public String toString(){
        return Arrays.toString(duplicateTaskToProc);
    }


}
