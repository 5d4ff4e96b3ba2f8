/*
 * Search state that gives each task one or more processors, working from the highest task index
 * down. nextChild enumerates children lazily. Each child gives the current task a subset of the
 * processors its children already occupy, plus at most one further processor; that processor is
 * picked per category from the partitions already used and one unused one. growState copies the
 * state, records the allocation, moves to the next task, resets the enumeration pointers and
 * computes bottom levels for the new copies. It then raises f to the larger of the parent's f and
 * the bound from two nested lower-bound finders. Once every task is allocated, the state hands off
 * to a DuplicationOrderState when the state space asks for ordering.
 */
package eltaria.states;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.stream.IntStream;

import eltaria.common.DuplicationAllocation;
import eltaria.common.Solution;
import eltaria.states.lowerbound.LowerBoundAggregator;
import eltaria.states.lowerbound.LowerBoundFinder;
import eltaria.statespaces.AOStateSpace;
import eltaria.statespaces.SchedulingStateSpace;

import solrebex.schedule.TaskVertex;

/**
 * state that allocates tasks to categories to be partitioned later
 */
public class DuplicationAllocState extends AOState { 
	private final SchedulingStateSpace stateSpace;
	/**
	 * Together with nextPartition, points at the next new-processor candidate: a category and an
	 * offset within it. An offset equal to that category's partition count means opening an unused
	 * processor.
	 */
	private int nextProcCategory;
	private int nextPartition;
	
	/**
	 * Index of the task this state's children allocate; it is -1 once every task is allocated,
	 * which getDepth turns into full depth.
	 */
	private int nextReadyTask; //start at top; go down
	/**
	 * Bitmask over readyTaskChildProcs, counted down from all bits set to 0; each value is paired
	 * with every new-processor candidate.
	 */
	private int nextDuplicatePattern;
	/**
	 * Sorted, duplicate-free processors that hold copies of the ready task's children. It is left
	 * empty when the task has no child, or a single child on at most one processor, so no
	 * duplication patterns arise.
	 */
	private List<Integer> readyTaskChildProcs;
	
	/**
	 * Per category, how many of its processors are used so far; only these plus one unused
	 * processor are tried as the new processor.
	 */
	private final int[] numPartitionsForCategory;
	
	/**
	 * Each task's list here and its list in allocatedBottomLevels are parallel: entry i of both
	 * refers to the same copy.
	 */
	private final List<Integer>[] taskProcs; //taskID->procID
	public final List<Integer>[] allocatedBottomLevels; //longest distance from leaf, if this is allocated to particular proc
	
	private static final int INITIAL = -1;
	private static final int NO_NON_CHILD_PROCS = -4;
	private static final int DONE = -5;
	/**
	 * INITIAL while new processors remain; NO_NON_CHILD_PROCS once categories are exhausted and
	 * only child-processor subsets remain; DONE when nothing more can be generated.
	 */
	private int status = INITIAL;
	

	private final LowerBoundFinder<DuplicationAllocState> boundFinder;
	
	/**
	 * Orders by total partitions, a larger total ranking first since this returns other minus
	 * this. Ties go to each task's copy count, then to the processor lists element by element; the
	 * result is 0 only when all allocations match.
	 */
	@Override
	protected int compare(State other) {
		DuplicationAllocState sa = (DuplicationAllocState) other;
		
		int numPartitions = IntStream.of(numPartitionsForCategory).sum();
		int otherNumPartitions = IntStream.of(sa.numPartitionsForCategory).sum();
		
		if (numPartitions != otherNumPartitions)
			return otherNumPartitions - numPartitions;
		
		for (int i = 0; i < taskProcs.length; i++) {
			
			if (taskProcs[i].size() != sa.taskProcs[i].size()) {
				return taskProcs[i].size() - sa.taskProcs[i].size();
			}
			
			if (!taskProcs[i].equals(sa.taskProcs[i]))
				for (int j = 0; j < taskProcs[i].size(); j++) {
					if (taskProcs[i].get(j).intValue() != sa.taskProcs[i].get(j).intValue())
						return taskProcs[i].get(j) - sa.taskProcs[i].get(j);
				}
		}
		return 0;
	}

	
	/**
	 * Root state with nothing allocated. The lists must exist before setNextReadyTask, which reads
	 * taskProcs and clears readyTaskChildProcs, and boundFinder must be set before fValue is
	 * computed.
	 */
	public DuplicationAllocState(SchedulingStateSpace stateSpace) {
		this.stateSpace = stateSpace;
		
		//initially no partitioning
		readyTaskChildProcs = new ArrayList<>();
		
		taskProcs = new ArrayList[stateSpace.noOfTasks];
		allocatedBottomLevels = new ArrayList[stateSpace.noOfTasks];
		for (int i = 0; i < taskProcs.length; i++) {
			taskProcs[i] = new ArrayList<>();
			allocatedBottomLevels[i] = new ArrayList<>();
		}
		setNextReadyTask(stateSpace.noOfTasks-1);
		
		numPartitionsForCategory = new int[stateSpace.targetSystem.getNumCategories()];
		nextPartition = 0;
		nextProcCategory = 0;
		
		this.nextDuplicatePattern = (1 << readyTaskChildProcs.size()) - 1;
		
		//setup boundAggregator
		LowerBoundAggregator<DuplicationAllocState> boundAggregator = new LowerBoundAggregator<>();
		boundAggregator.add(new DuplicationAllocCritPathBound());
		boundAggregator.add(new DuplicationAllocProcLoadWithTopAndBottomLevelBound());
		boundFinder = boundAggregator;
		
		fValue = boundFinder.findLowerBound(this);
	}
	
	/**
	 * Allocations, bottom levels and partition counts go into fresh containers, so a child can
	 * change them without touching the parent. status starts as INITIAL and nextDuplicatePattern
	 * is not copied, so growState sets the pattern itself.
	 */
	@SuppressWarnings("unchecked")
	public DuplicationAllocState(DuplicationAllocState copy) {
		this.stateSpace = copy.stateSpace;
		fValue = copy.fValue;
		
		nextProcCategory = copy.nextProcCategory;
		nextPartition = copy.nextPartition;
		readyTaskChildProcs = new ArrayList<>();
		
		taskProcs = new ArrayList[stateSpace.noOfTasks];
		allocatedBottomLevels = new ArrayList[stateSpace.noOfTasks];
		
		for (int i = 0; i < taskProcs.length; i++) {
			taskProcs[i] = new ArrayList<>(copy.taskProcs[i]);
			allocatedBottomLevels[i] = new ArrayList<>(copy.allocatedBottomLevels[i]);
		}
		
		setNextReadyTask(copy.nextReadyTask);
		
		boundFinder = copy.boundFinder;
		
		numPartitionsForCategory = Arrays.copyOf(copy.numPartitionsForCategory, copy.numPartitionsForCategory.length);
	}
	
	/**
	 * Moves to a task and rebuilds readyTaskChildProcs from its children's processors; a negative
	 * index means no task remains and leaves the list empty.
	 */
	private void setNextReadyTask(int nextReadyTask) {
		readyTaskChildProcs.clear();
		this.nextReadyTask = nextReadyTask;
		
		if (nextReadyTask < 0) {
			return;
		}
		
		//if task only has 0 or 1 child we don't need to duplicate
		TaskVertex task = stateSpace.tasks[nextReadyTask];
		if (stateSpace.graph.outDegree(task) <= 1) {
			Iterator<TaskVertex> it = stateSpace.graph.children(task).iterator();
			if (!it.hasNext()) {
				return;
			}else if (taskProcs[it.next().index()].size() <= 1) {
				return;
			}
		}
		
		// procMap marks each processor once, so scanning it yields the child processors in
		// ascending order without repeats; children on [3,1] and [1] give [1,3].
		boolean[] procMap =  new boolean[stateSpace.noOfProcs];
		
		if (nextReadyTask >= 0 && nextReadyTask < stateSpace.noOfTasks)
			for (TaskVertex c : stateSpace.graph.children(stateSpace.tasks[nextReadyTask]))
				for (int proc : taskProcs[c.index()]) {
					procMap[proc] = true;
				}
		for (int i = 0; i < procMap.length; i++) {
			if (procMap[i])
				readyTaskChildProcs.add(i);
		}
	}
	
	public SchedulingStateSpace getStateSpace() {
		return stateSpace;
	}
	
	@Override
	public State nextChild() {
		
		// At full depth the only remaining child is the ordering state, and setting DONE makes
		// isFullyExpanded report true afterward.
		if (getDepth() == stateSpace.noOfTasks) { //leaf?
			status = DONE;
			nextPartition = stateSpace.noOfProcs;
			
			//hand off to order state
			if (((AOStateSpace) stateSpace).continueToOrdering)
				return new DuplicationOrderState(this);
			return null;
		}
		
		
		if (isFullyExpanded())
			return null;
		
		// The pointer values are captured before they are advanced below, so this child uses them
		// and the next call sees the following candidate.
		int procCategory = nextProcCategory;
		int procCatFirstIndex = -1;
		int partition = -1;
		
		int duplicatePattern = nextDuplicatePattern;
		
		//each set bit of the pattern selects one of the child procs
		List<Integer> procs = new ArrayList<>();
		// With child processors [1,4], patterns 3, 2, 1 and 0 select {1,4}, {4}, {1} and {} before
		// the new processor is appended.
		for (int i = 0; i < readyTaskChildProcs.size(); i++) {
			if ((duplicatePattern & 1<<i) != 0)
				procs.add(readyTaskChildProcs.get(i));
		}
		
		// Once categories are exhausted, children contain only child processors.
		if (status != NO_NON_CHILD_PROCS) {
			procCatFirstIndex = stateSpace.targetSystem.getFirstProcIndexForCategory(procCategory);
			partition = nextPartition;
			procs.add(procCatFirstIndex + partition);
		}
		
		// The new-processor pointer advances only after every pattern has been paired with the
		// current candidate, so for each new processor p the children are {1,4,p}, {4,p}, {1,p}
		// and {p}.
		if (nextDuplicatePattern == 0) {
			// Processors already in readyTaskChildProcs are skipped because the patterns cover
			// them; offering one again would produce the same set twice.
			int currentPartitions = numPartitionsForCategory[nextProcCategory];
			int maxPartitions = stateSpace.targetSystem.getNumProcsInCategory(nextProcCategory);
			
			//update categories/partitions pointer to skip unwanted procs
			do {
				nextPartition++;
				
				//next category
				if( (currentPartitions == maxPartitions && nextPartition == currentPartitions) || nextPartition > currentPartitions) {
					nextPartition = 0;
					nextProcCategory++;
					
					if (nextProcCategory >= stateSpace.targetSystem.getNumCategories()) {
						status = NO_NON_CHILD_PROCS;
						nextProcCategory = 0;
					}else {
						procCatFirstIndex = stateSpace.targetSystem.getFirstProcIndexForCategory(nextProcCategory);
						currentPartitions = numPartitionsForCategory[nextProcCategory];
						maxPartitions = stateSpace.targetSystem.getNumProcsInCategory(nextProcCategory);
					}
				}
				
			}while(readyTaskChildProcs.contains(procCatFirstIndex + nextPartition) && status != NO_NON_CHILD_PROCS);
			
			//reset duplication pattern pointer
			nextDuplicatePattern = (1 << readyTaskChildProcs.size()) - 1;
		}else {
			nextDuplicatePattern--;
		}
		
		// After exhaustion the patterns run from all bits set down to 1, so an empty allocation is
		// never produced; with no child processors the state finishes at once.
		if (this.nextDuplicatePattern == 0 && status == NO_NON_CHILD_PROCS)
			status = DONE;
		
		return growState(nextReadyTask, procCategory, partition, procs);
	}
	
	/**
	 * Builds the child that puts taskID on procs. partitionID is -1 when no new processor is
	 * included, which passes the checks and opens no partition.
	 */
	public DuplicationAllocState growState(int taskID, int procCategoryID, int partitionID, List<Integer> procs){
		if (procCategoryID >= stateSpace.targetSystem.getNumCategories())
			throw new IllegalArgumentException("Invalid proc category ID.");
		if (partitionID > numPartitionsForCategory[procCategoryID])
			throw new IllegalArgumentException("Invalid partition ID");
		if (taskID >= stateSpace.noOfTasks)
			throw new IllegalArgumentException("Invalid task ID");
		
		DuplicationAllocState child = new DuplicationAllocState(this);
		
		// Choosing the first unused partition opens it, growing the category's count up to its
		// processor total.
		if (partitionID == numPartitionsForCategory[procCategoryID] && numPartitionsForCategory[procCategoryID] < stateSpace.targetSystem.getNumProcsInCategory(procCategoryID)) {
			child.numPartitionsForCategory[procCategoryID]++;
		}
		
		//choose new task to allocate
		child.taskProcs[taskID].addAll(procs);
		// The next lower task's child processors are read from the child's taskProcs, so they
		// include the copies just recorded.
		child.setNextReadyTask(nextReadyTask-1);
		child.nextPartition = 0;
		child.nextProcCategory = 0;
		child.nextDuplicatePattern = (1 << child.readyTaskChildProcs.size()) - 1;
		
		//jump to virtual child's processor
		if (stateSpace.parameters.pruneEquivalentTasks && child.nextReadyTask >= 0) {
			Iterator<TaskVertex> virtChildren = stateSpace.graph.virtualChildren(stateSpace.tasks[child.nextReadyTask]);
			
			if (virtChildren.hasNext()) {
				// The virtual child must already be allocated, or get(0) throws.
				int virtChildProc = child.taskProcs[virtChildren.next().index()].get(0);
				
				child.nextProcCategory = stateSpace.targetSystem.getCategoryForProcID(virtChildProc);
				child.nextPartition = virtChildProc - stateSpace.targetSystem.getFirstProcIndexForCategory(child.nextProcCategory);
				stateSpace.LOG.incStatesPrunedIdenticalTasks(virtChildProc);
			}
		}
		
		//update categories/partitions pointer to skip unwanted procs
		int procCatFirstIndex = stateSpace.targetSystem.getFirstProcIndexForCategory(child.nextProcCategory);
		int currentPartitions = child.numPartitionsForCategory[child.nextProcCategory];
		int maxPartitions = stateSpace.targetSystem.getNumProcsInCategory(child.nextProcCategory);
		// The same skip as in nextChild, applied to the child's first candidate so its first new
		// processor is not one of its child processors.
		while(child.readyTaskChildProcs.contains(procCatFirstIndex + child.nextPartition) && child.status != NO_NON_CHILD_PROCS) {
			child.nextPartition++;
			
			//next category
			if( (currentPartitions == maxPartitions && child.nextPartition == currentPartitions) || child.nextPartition > currentPartitions) {
				child.nextPartition = 0;
				child.nextProcCategory++;
				if (child.nextProcCategory >= stateSpace.targetSystem.getNumCategories()) {
					child.status = NO_NON_CHILD_PROCS;
					child.nextProcCategory = 0;
				}else {
					procCatFirstIndex = stateSpace.targetSystem.getFirstProcIndexForCategory(child.nextProcCategory);
					currentPartitions = child.numPartitionsForCategory[child.nextProcCategory];
					maxPartitions = stateSpace.targetSystem.getNumProcsInCategory(child.nextProcCategory);
				}
			}
		}
		
		
		// This runs after taskProcs is updated, so each new copy gets one bottom-level entry at
		// the same position.
		child.setAllocatedBottomLevels(taskID, child.taskProcs[taskID]);
		
		// f never decreases along a path: the child keeps the parent's value unless the bound is
		// larger.
		int candidateF = boundFinder.findLowerBound(child);
		if (candidateF > fValue)
			child.fValue = candidateF;
		
		return child;
	}
	
	@Override
	public int getDepth() {
		// The root has nextReadyTask = n-1 and depth 0; after the last allocation it is -1 and
		// depth is n.
		return stateSpace.noOfTasks - (nextReadyTask+1);
	}

	@Override
	public int numChildren() {
		if (isFullyExpanded()) {
			return 0;
		}
		if (getDepth() == stateSpace.noOfTasks) //leaf hands off to ordering
			return 1;
		
		// An estimate from the pointer model: up to one candidate per used partition plus one new
		// per category, capped at the processor count, plus 2^k - 1 - k for k child processors.
		// For example, 2 used partitions, 2 categories, 8 processors and k=2 give min(4,8)+4-1-2 =
		// 5.
		return Math.min(IntStream.of(numPartitionsForCategory).sum() + stateSpace.targetSystem.getNumCategories(), stateSpace.noOfProcs) +  (1<<readyTaskChildProcs.size()) - 1 - readyTaskChildProcs.size();
	}

	@Override
	public State getChild(int index) {
		// Children are produced only in sequence through nextChild.
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isFullyExpanded() {
		return nextReadyTask < -1 || status == DONE;
	}

	@Override
	public Solution getSolution() {
		return new DuplicationAllocation(this);
	}
	
	@Override
	public void clear() {
		// Resets only the partition offset; category, pattern and status keep their values.
		nextPartition = 0;
	}
	
	public int noOfPartitions() {
		return IntStream.of(numPartitionsForCategory).sum();
	}
	
	/**
	 * For each child, takes the cheapest copy: its bottom level plus the edge cost when on another
	 * processor. The most expensive child is then added to the task's scaled weight. Example:
	 * weight 3, speed 1, task on [0], child on [0,2] with levels [5,4] and edge 2 gives min(5, 6)
	 * = 5, then 5 + 3 = 8.
	 */
	private void setAllocatedBottomLevels(int taskID, List<Integer> procs) {
		TaskVertex task = stateSpace.tasks[taskID];
		int max = 0;
		int procSpeed = stateSpace.targetSystem.getFastestProcSpeed();
		
		for (TaskVertex c : stateSpace.graph.children(task)) {
			int cMin = Integer.MAX_VALUE;
			for (int i = 0; i < taskProcs[c.index()].size(); i++) {
				int cp = taskProcs[c.index()].get(i);
				int commSpeed = stateSpace.targetSystem.getFastestProcSpeed();
				// Communication cost is dropped when the child copy sits on one of the task's own
				// processors.
				int edgeWeight = procs.contains(cp) ? 0 : stateSpace.graph.edgeBetween(task, c).weight() * commSpeed;
				int candidateBottomLevel = allocatedBottomLevels[c.index()].get(i) + edgeWeight;
				
				cMin = Math.min(cMin, candidateBottomLevel);
			}
			max = Math.max(max, cMin);
		}
		
		// Every copy of the task gets the same value, appended in the order of procs to match
		// taskProcs.
		for (int proc : procs) {
			allocatedBottomLevels[taskID].add(max + (task.weight() * procSpeed));
		}
	}
	
	/**
	 * Each task gets a fresh list, so callers can change the result without affecting this state.
	 */
	public List<Integer>[] getAllocationAsArray(){
		List<Integer>[] copy = new ArrayList[stateSpace.noOfTasks];
		for (int i = 0; i < taskProcs.length; i++) {
			copy[i] = new ArrayList<>(taskProcs[i]);
		}
		return copy;
	}
	
	public List<Integer>[] getAllocatedBottomLevels() {
		// Copies only the outer array; the inner lists are still this state's own.
		return Arrays.copyOf(allocatedBottomLevels, allocatedBottomLevels.length);
	}
	
	/**
	 * Includes every task with a copy on procId, so a duplicated task appears for each of its
	 * processors.
	 */
	public List<TaskVertex> getTasksForProc(int procId){
		List<TaskVertex> tasks = new ArrayList<>();
		for (int i = 0; i < taskProcs.length; i++) {
			if (taskProcs[i].contains(procId))
				tasks.add(stateSpace.tasks[i]);
		}
		return tasks;
	}
	
	/**
	 * Bound from the task allocated last: its bottom level plus its static top level scaled by the
	 * fastest speed.
	 */
	public static class DuplicationAllocCritPathBound implements LowerBoundFinder<DuplicationAllocState>{
		@Override
		public int findLowerBound(DuplicationAllocState state) {
			
			// nextReadyTask+1 is the task allocated last; at the root it equals noOfTasks, and the
			// static critical path is used instead.
			int taskID = state.nextReadyTask+1;
			int fastestProcSpeed = state.stateSpace.targetSystem.getFastestProcSpeed();
			
			if (taskID>= state.stateSpace.noOfTasks) {
				return state.stateSpace.graph.getCompCriticalPathLength() * fastestProcSpeed; 
			}
			
			int critPath = 0;
			
			// critPath is reassigned on each pass, but setAllocatedBottomLevels gives every copy
			// the same bottom level, so each pass yields the same sum.
			for (int i = 0; i < state.taskProcs[taskID].size(); i++) {
				critPath = state.allocatedBottomLevels[taskID].get(i) + state.stateSpace.graph.getTopLevelComp(state.stateSpace.tasks[taskID]) * fastestProcSpeed;
			}
			
			return critPath;
		}
	}
	
	/**
	 * Load bound over each processor that holds the task allocated last; the largest per-processor
	 * value is returned.
	 */
	public static class DuplicationAllocProcLoadWithTopAndBottomLevelBound implements LowerBoundFinder<DuplicationAllocState> {
		@Override
		public int findLowerBound(DuplicationAllocState state) {
			int taskID = state.nextReadyTask+1;
			
			if (taskID >= state.stateSpace.noOfTasks)
			{
				int fastestProcSpeed = state.stateSpace.targetSystem.getFastestProcSpeed();
				// The division happens before scaling, so a total of 10 on 4 processors gives 2
				// times the speed.
				return (state.stateSpace.graph.getTotalComputationCost() / state.stateSpace.noOfProcs) * fastestProcSpeed;
			}
			
			List<Integer> procBounds = new ArrayList<>();
			for (int procID : state.taskProcs[taskID]) {
				int procSpeedFactor = state.stateSpace.targetSystem.getProcSpeed(procID);
				int fastestProcSpeed = state.stateSpace.targetSystem.getFastestProcSpeed();
				
				int sum = 0, minAtl = Integer.MAX_VALUE, minBtl = Integer.MAX_VALUE;
				for (int i = 0; i < state.taskProcs.length; i++) {
					
					// j is this processor's position in task i's copy list, which also indexes
					// that task's bottom level.
					int j = state.taskProcs[i].indexOf(procID);
					if (j >= 0) {
						//TODO comm delay
						int weight = state.stateSpace.tasks[i].weight() * procSpeedFactor;
						sum += weight; 
						
						//top
						minAtl = Math.min(minAtl, state.stateSpace.graph.getTopLevelComp(state.stateSpace.tasks[i]) * fastestProcSpeed);
						
						//bottom
						if (state.taskProcs[i].size() > 1)
							minBtl = 0;
						else
							minBtl = Math.min(minBtl, state.allocatedBottomLevels[i].get(j) - weight);
					}
				}
				// Load plus the smallest scaled top level plus the smallest bottom term among this
				// processor's tasks. That bottom term becomes 0 once any of those tasks has
				// several copies; otherwise it is a bottom level minus the weight already counted.
				procBounds.add(sum + minAtl + minBtl);
			}
			
			return Collections.max(procBounds);
		}
	}
}
