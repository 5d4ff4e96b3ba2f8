/*
 * Search state for task scheduling: it holds a partial schedule, an f value used as an estimate of
 * the final schedule length, and a list of ready tasks to branch on. The initial state is built
 * from the state space: its ready list holds the entry tasks and its f value is max(ceil(total
 * computation / processors), critical path). Each child copies its parent's schedule, places one
 * task on one processor, and then raises the f value through the bound variants chosen in
 * AlgoParameters, stopping early once the bound reaches bestSL. The ready list may get a fixed
 * order, in which case only its first task is branched on. nextReadyTask counts the tasks handed
 * out by getNextReady.
 */
package eltaria.states;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import eltaria.common.AlgoParameters;
import eltaria.common.Schedule;
import eltaria.common.Solution;
import eltaria.statespaces.SchedulingStateSpace;

import solrebex.schedule.CommEdge;
import solrebex.schedule.TaskGraph;
import solrebex.schedule.TaskVertex;

public class ELSState implements State {
   private Schedule schedule;          // The schedule for this state
   private int fValue;                 // The f value for this state
   private ArrayList<TaskVertex> freeList; // Ready nodes
   /**
    * Advanced by getNextReady; in fixed-order mode any value above zero means the one allowed
    * branch has been used.
    */
   public byte nextReadyTask;          // The index of the next ready node to branch on

	/**
	 * hashCode and equals both go through the schedule, so two states with equal schedules are
	 * treated as the same state whatever their f values or ready lists.
	 */
	@Override
	public int hashCode() {
      return getSolution().hashCode();
	}
	
	@Override
	public boolean equals(Object other) {
		if(other instanceof ELSState) {
			return ((ELSState) other).getSolution().equals(getSolution());
		} else {
			return false;
		}
	}
	
	/**
	 * Ordering is delegated to Schedule.compareTo; the cast expects the other state's solution to
	 * be a Schedule.
	 */
	@Override
	public int compareTo(State state) {
		return this.schedule.compareTo((Schedule) state.getSolution());
	}


	/**
	 * Orders ready tasks by ascending task index.
	 */
	private final class TaskComparatorIndex implements Comparator<TaskVertex>
	{
		@Override
		public int compare(TaskVertex task0, TaskVertex task1)
		{
			return (task0.index() - task1.index());
		}
	}

	/**
	 * Larger bottom level first, then smaller top level, then lower index; e.g. bottom levels 10
	 * and 7 put the task with 10 first. It reads the graph through the enclosing state's schedule.
	 */
	private final class TaskComparatorOld implements Comparator<TaskVertex>
	{
		@Override
		public int compare(TaskVertex task0, TaskVertex task1)
		{
			TaskGraph<TaskVertex, CommEdge<TaskVertex>> graph = schedule.stateSpace.graph;
			// First compare bottom levels
			if(graph.getBottomLevelComp(task1) - graph.getBottomLevelComp(task0) != 0) return graph.getBottomLevelComp(task1) - graph.getBottomLevelComp(task0);
			// Then compare top levels
			else if(graph.getTopLevelComp(task0) - graph.getTopLevelComp(task1) != 0) return graph.getTopLevelComp(task0) - graph.getTopLevelComp(task1);
			// If they are equal compare indices
			else return task0.index() - task1.index();
		}
	}

	/**
	 * fixedOrder marks that the current ready list was given a fixed order. fixedOrderAtLeastOnce
	 * is inherited by children and stays set, which turns off equivalent-schedule pruning for that
	 * whole subtree.
	 */
	private boolean fixedOrder = false;
	private boolean fixedOrderAtLeastOnce = false;

	private TaskComparatorIndex taskComparatorIndex = new TaskComparatorIndex();
	private TaskComparatorOld taskComparatorOld = new TaskComparatorOld();


   /**
    * Wraps a schedule with all tasks placed; the private constructor throws if any task is still
    * unscheduled.
    */
   public static ELSState getCompleteState(Schedule completeSchedule) {
      return new ELSState(completeSchedule);
   }


   /** Constructor. Takes the parent state, a task/processor pair
    * which should be scheduled, and computes the new state.
    */
   public ELSState(ELSState parent, int proc, TaskVertex task, int bestSL, AlgoParameters parameters)
   {
		// The child works on its own Schedule instance built from the parent's schedule.
		this.schedule = new Schedule(parent.schedule);

      growState(parent, proc, task, bestSL, parameters);
   }
	
	/** Schedules the task on the processor and computes this state from its parent */
   public void growState(ELSState parent, int proc, TaskVertex task, int bestSL, AlgoParameters parameters) {
		// Both fixed-order flags come from the parent, so fixedOrderReadyList can keep an
		// inherited order when no new tasks became ready.
		nextReadyTask = 0;
      fixedOrder = parent.fixedOrder;
		fixedOrderAtLeastOnce = parent.fixedOrderAtLeastOnce;
	int taskDRT=0;
      // The finish-time array is read before placement, and the entry for proc is then set to
      // start + weight × processor speed; e.g. start 5, weight 3, speed 2 gives 11. The EST bounds
      // below use these times.
      int[] procFinishTimes = this.schedule.getAllProcFinishTimes();
		int taskStartTime;
		// With equivalence pruning the data-ready time is kept, because hasEquivalentSchedule
		// needs it. Otherwise scheduleTaskOnProc signals failure with Integer.MAX_VALUE, and the
		// state is given f = MAX_VALUE before any ready list is built.
		if(parameters.pruneEquivalentSchedules) {
			taskDRT = this.schedule.getDrtInProc(task, proc);
			taskStartTime = this.schedule.NewScheduleTaskOnProc(task, proc, taskDRT, procFinishTimes[proc]);
		} else {
      	taskStartTime = this.schedule.scheduleTaskOnProc(task, proc);
      	if(taskStartTime == Integer.MAX_VALUE) {
         	fValue = Integer.MAX_VALUE;
         	return;
       	}
		}
      procFinishTimes[proc] = taskStartTime + task.weight() * parameters.targetSystem.getProcSpeed(proc);
		
		// Exactly one base formula is used: the paper version if set, else the new one, else the
		// old one.
		if(parameters.fvaluePaper) {
			this.fValue = calculateFValuePaperVersion();
		} else if(parameters.fvalueNew) {
      this.fValue = calculateFValue(parent, task, taskStartTime);
      } else this.fValue = calculateFValueOld(parent, task, taskStartTime);

      // First of several cut-offs: once f exceeds bestSL, or equals it with optBestSL2, the child
      // cannot improve on the bound, so the remaining work is skipped. Later steps only raise f,
      // so the check is repeated after each one.
      if(this.fValue > bestSL || (this.fValue == bestSL && parameters.optBestSL2)) { 
         return;
      }
		TaskGraph<TaskVertex, CommEdge<TaskVertex>> graph = this.schedule.stateSpace.graph;

      // Skipped when every task is already placed or when any ancestor had a fixed order; an
      // equivalent schedule marks this state with f = MAX_VALUE.
      if(parameters.pruneEquivalentSchedules && !fixedOrderAtLeastOnce && this.schedule.getNoOfTasksScheduled() < graph.sizeTasks() && this.schedule.hasEquivalentSchedule(task, proc, taskDRT, procFinishTimes)){
         this.fValue = Integer.MAX_VALUE;
         return;
      }

      // Both lists are sized by the placed task's out-degree; getNewReadyTasks fills them using
      // the task that was just placed.
      int noOfChildren = graph.outDegree(task);
      ArrayList<TaskVertex> newReadyTasks = new ArrayList<TaskVertex>(noOfChildren);
		ArrayList<TaskVertex> partialReadyTasks = new ArrayList<TaskVertex>(noOfChildren);
		this.schedule.getNewReadyTasks(task, newReadyTasks, partialReadyTasks, parameters);

		// The DRT bound looks only at the newly ready tasks and applies only when the EST bound is
		// off.
		if(parameters.fvalueDRT && !parameters.fvalueEST) {
      	calculateFValueDRT(newReadyTasks);
		}
      if(this.fValue > bestSL || (this.fValue == bestSL && parameters.optBestSL2)) {
         return;
      }

      // The child's ready list is the parent's list in its original order, minus the placed task
      // (matched by reference), followed by the new ready tasks; e.g. parent [a,b,c], placed b,
      // new [d] gives [a,c,d].
      int noOfReadyTasks = parent.freeList.size();
      int noOfNewReadyTasks = newReadyTasks.size();
      this.freeList = new ArrayList<TaskVertex>(noOfReadyTasks - 1 + noOfNewReadyTasks);
      for(int i=0; i<noOfReadyTasks; ++i) {
         TaskVertex readyTask = parent.freeList.get(i);
         if(readyTask != task) freeList.add(readyTask);
      }
      this.freeList.addAll(newReadyTasks);

		// Must run after freeList is built, since it bounds every ready task using the updated
		// finish times.
		if(parameters.fvalueEST) {
			calculateFValueEST(procFinishTimes);
		}
      if(this.fValue > bestSL || (this.fValue == bestSL && parameters.optBestSL2)) {
         return;
      }

		if(parameters.fvalueESTPartial) {
			calculateFValueESTpartial(task, partialReadyTasks, procFinishTimes);
		}
      if(this.fValue > bestSL || (this.fValue == bestSL && parameters.optBestSL2)) {
         return;
      }
      
		// The fixed-order check comes before sorting, and sorting is skipped while the order is
		// fixed so that it is not overwritten.
		if(parameters.pruneFixedOrderExpansion) {
      	fixedOrderReadyList(noOfNewReadyTasks);
		}

      // Sort if sorting is enabled AND a partial expansion is being done AND
      // the ready task list has no fixed order AND new tasks became ready
      if(parameters.optSortedReadyList && parameters.usePartialExpansion && !fixedOrder && noOfNewReadyTasks > 0) {
         this.sortReadyList(parameters);
      }

      // normalise the schedule
      if(parameters.pruneNormaliseProcessors) {
         schedule.normaliseSchedule();
      }
   }


   /** Constructs initial state */
   public ELSState(SchedulingStateSpace problem) {
      // Lower bound from load balance and critical path; e.g. total cost 20 on 3 processors gives
      // ceil(6.67) = 7, and with a critical path of 9 the bound is 9.
      int sLowerSLBound = Math.max((int)Math.ceil((problem.graph.getTotalComputationCost()
            *1.0)/(problem.noOfProcs)), problem.graph.getCriticalPathValue());
      this.schedule = new Schedule(problem);
      ArrayList<TaskVertex> readyList = new ArrayList<TaskVertex>();
      // Entry tasks start out ready; with pruneEquivalentTasks they also need a virtual in-degree
      // of zero.
      for(TaskVertex t : problem.tasks) {
         if(problem.graph.inDegree(t) == 0) {
 				if(problem.parameters.pruneEquivalentTasks) {
					if(problem.graph.virtualInDegree(t) == 0) {readyList.add(t);}
				} else readyList.add(t);
         }
      }
      this.freeList = readyList;
      this.nextReadyTask = 0;
      fixedOrder = false;
	   fixedOrderAtLeastOnce = false;
      if(problem.parameters.pruneFixedOrderExpansion) {
			fixedOrderReadyList(readyList.size());
      }
      if(problem.parameters.optSortedReadyList && problem.parameters.usePartialExpansion && !fixedOrder)
         this.sortReadyList(problem.parameters);
		// The paper variant starts from 0 because it derives f only from tasks that are already
		// scheduled.
		if(problem.parameters.fvaluePaper) {
      	fValue = 0;
		} else fValue = sLowerSLBound;
   }

   /** Constructs a complete state. Is only called internally. */
   private ELSState(Schedule schedule) {
      // Complete states have no ready list, and their f value is the actual schedule length.
      if(schedule.getNoOfTasksScheduled() != schedule.stateSpace.graph.sizeTasks()) {
         throw new RuntimeException("The schedule must be complete.");
      }
      this.schedule = schedule;
      this.freeList = null;
      this.nextReadyTask = 0;
      fixedOrder = false;
	   fixedOrderAtLeastOnce = false;
      this.fValue = schedule.getScheduleLength();
   }

	/** Copies the parent's schedule into this state's schedule. */
	public void copyParentSchedule(ELSState parent) {
  		this.schedule.copySchedule(parent.schedule);
	}

	/** F value calculation that only includes scheduled tasks */
	private int calculateFValuePaperVersion() {
		// Scans the graph's tasks, using counter i as the index for start-time lookups and
		// skipping tasks whose start is -1. It finds the task with the latest finish and returns
		// its start plus a bottom level in which its own weight is scaled by its processor's speed
		// and the rest by the fastest speed; e.g. start 4, bottom level 10, weight 3, fastest
		// speed 1, own speed 2 gives 4 + 7 + 6 = 17.
		TaskGraph graph = this.schedule.stateSpace.graph;
		Iterable<TaskVertex> tasks = graph.tasks();
		byte finalTaskID = -1;
		int scheduleLength = 0;
		byte i=0;
		for(TaskVertex t : tasks) {
			if(this.schedule.getTaskStartTime(i) == -1) {
				i++;
				continue;
			}
			int taskProc = this.schedule.getProcessorAllocation(t.index());
			int procSpeed = this.schedule.stateSpace.targetSystem.getProcSpeed(taskProc);
			if(scheduleLength < this.schedule.getTaskStartTime(i) + t.weight()*procSpeed) {
				finalTaskID = i;
				scheduleLength = this.schedule.getTaskStartTime(i) + t.weight()*procSpeed;
			}
			i++;
		}

			int fastestProcSpeed = this.schedule.stateSpace.targetSystem.getFastestProcSpeed();
			int taskProcSpeed = this.schedule.stateSpace.targetSystem.getProcSpeed(this.schedule.getProcessorAllocation(finalTaskID));
			int bottomLevel = 	(graph.getBottomLevelComp(graph.task(finalTaskID)) - graph.task(finalTaskID).weight())*fastestProcSpeed
								+ graph.task(finalTaskID).weight() * taskProcSpeed;
			return this.schedule.getTaskStartTime(finalTaskID) + bottomLevel;
	}

	
	/**
	 * Maximum of the parent's f, the placed task's start plus its scaled bottom level, and an idle
	 * bound ceil((parent idle + total cost) / processors); e.g. idle 4, total 20, 3 processors
	 * gives 8.
	 */
	private int calculateFValueOld(ELSState state, TaskVertex task, int startTime) {
		TaskGraph graph = this.schedule.stateSpace.graph;
   	int value1, value2;

		int fastestProcSpeed = this.schedule.stateSpace.targetSystem.getFastestProcSpeed();
		int taskProcSpeed = this.schedule.stateSpace.targetSystem.getProcSpeed(this.schedule.getProcessorAllocation(task.index()));
   	int bottomLevel = (graph.getBottomLevelComp(task) - task.weight())*fastestProcSpeed + task.weight() * taskProcSpeed;
   	value1 = startTime + bottomLevel;
   	value2 = (int)Math.ceil((state.schedule.getIdleTime() + graph.getTotalComputationCost())*1.0/state.schedule.getNoOfProcs());
   	return Math.max(state.fValue, Math.max(value1, value2));
	}

   /**
    * Same three-way maximum as the old variant, but the idle time comes from this state's schedule
    * and the processor count from the state space.
    */
   private int calculateFValue(ELSState parent, TaskVertex task, int taskStartTime) {
		TaskGraph graph = this.schedule.stateSpace.graph;
      int maxIdle2 = (int)Math.ceil((this.schedule.getIdleTime() + graph.getTotalComputationCost())*1.0/this.schedule.stateSpace.noOfProcs);
      
		int fastestProcSpeed = this.schedule.stateSpace.targetSystem.getFastestProcSpeed();
      int taskProcSpeed = this.schedule.stateSpace.targetSystem.getProcSpeed(this.schedule.getProcessorAllocation(task.index()));
      int fValue_spti = taskStartTime + (graph.getBottomLevelComp(task) - task.weight())*fastestProcSpeed + task.weight() * taskProcSpeed;

      return Math.max((parent.fValue), Math.max(fValue_spti, maxIdle2));
   }

	/**
	 * For each newly ready task: its smallest data-ready time over all processors plus its full
	 * bottom level times the fastest speed, raising fValue when larger.
	 */
	private void calculateFValueDRT(List<TaskVertex> newReadyTasks) {
		int fastestProcSpeed = this.schedule.stateSpace.targetSystem.getFastestProcSpeed();
      Iterator<TaskVertex> i = newReadyTasks.iterator();
      while(i.hasNext()) {
         TaskVertex freeTask = i.next();
			fValue = Math.max( fValue,
					 		   (schedule.getMinDrtInAllProc(freeTask)
									+ (schedule.stateSpace.graph.getBottomLevelComp(freeTask))*fastestProcSpeed)
							 );

     }
 	}
	
	/**
	 * For each ready task: its earliest start over all processors plus its speed-scaled bottom
	 * level; fValue keeps the largest.
	 */
	private void calculateFValueEST(int[] procFinishTimes) {
		int fastestProcSpeed = this.schedule.stateSpace.targetSystem.getFastestProcSpeed();
		Iterator<TaskVertex> i = freeList.iterator();
		while(i.hasNext()){
			TaskVertex readyTask = i.next();
			int taskProcSpeed = this.schedule.stateSpace.targetSystem.getProcSpeed(this.schedule.getProcessorAllocation(readyTask.index()));
      	int bottomLevel = (schedule.stateSpace.graph.getBottomLevelComp(readyTask) - readyTask.weight())*fastestProcSpeed + readyTask.weight() * taskProcSpeed;
			fValue = Math.max(fValue, this.schedule.getEstInAllProc(readyTask, procFinishTimes) + bottomLevel);
		}
	}

	/**
	 * Same as the EST bound, but it uses getEstPartialInAllProc on the partially ready tasks
	 * collected during placement.
	 */
	private void calculateFValueESTpartial(TaskVertex task, List<TaskVertex> partialReadyTasks, int[] procFinishTimes) {
		int fastestProcSpeed = schedule.stateSpace.targetSystem.getFastestProcSpeed();
	
		Iterator<TaskVertex> i = partialReadyTasks.iterator();
		while(i.hasNext()) {
			TaskVertex partialReadyTask = i.next();
			int taskProcSpeed = this.schedule.stateSpace.targetSystem.getProcSpeed(this.schedule.getProcessorAllocation(partialReadyTask.index()));
			int bottomLevel = (schedule.stateSpace.graph.getBottomLevelComp(partialReadyTask) - partialReadyTask.weight())*fastestProcSpeed + partialReadyTask.weight() * taskProcSpeed;
			fValue = Math.max(fValue, this.schedule.getEstPartialInAllProc(partialReadyTask, procFinishTimes)+bottomLevel);
		}
	}

	/**
	 * Lists the processors worth trying: every processor with a nonzero finish time plus only the
	 * first one still at zero; e.g. finish times [5,0,0,3] give [0,1,3].
	 */
	public ArrayList<Byte> processorIsomorphism() {
		ArrayList<Byte> processorsRelevant = new ArrayList<Byte>();
		boolean firstOne = true;
		int[] procFT = schedule.getAllProcFinishTimes();

		for(byte proc=0; proc < this.schedule.stateSpace.noOfProcs; proc++) {
			if(procFT[proc] == 0) {
				if(firstOne) {
						processorsRelevant.add(proc);
						firstOne = false;
					}
				} else {
					processorsRelevant.add(proc);
				}		
		}
			return processorsRelevant;
	}


   /**
    * optSortedReadyListIndex selects plain index order; otherwise the bottom-level/top-level
    * comparator is used.
    */
   private void sortReadyList(AlgoParameters parameters) {
      if(parameters.optSortedReadyListIndex) {
			Collections.sort(this.freeList, taskComparatorIndex);
		} else {
			Collections.sort(this.freeList, taskComparatorOld);
		}
   }

   private void fixedOrderReadyList(int noOfNewReadyTasks) {
      // An inherited fixed order is kept when nothing new became ready. With at most one ready
      // task, a single new ready task clears the flag; otherwise the flag is left as it was.
      if(fixedOrder && noOfNewReadyTasks == 0) return;
      if(freeList.size() <= 1) {
         if(noOfNewReadyTasks == 1) {
            fixedOrder = false;
         }
         return;
      }

	   fixedOrder = false;

      // A fixed order needs every ready task to have at most one parent and at most one child, all
      // children to be the same task, and all parents to be on the same processor. fork and join
      // record whether any parent or child was seen.
      boolean fixedOrderOK = true;
      int commonParentProc = -1;
      TaskVertex commonChild = null;
      boolean fork = false;
      boolean join = false;
      TaskGraph<TaskVertex, CommEdge<TaskVertex>> graph = schedule.stateSpace.graph;

      Iterator<TaskVertex> it = this.freeList.iterator();
      while(it.hasNext()) {
         TaskVertex readyTask = it.next();
         if(graph.inDegree(readyTask) > 1) {
            fixedOrderOK = false;
            break;
         }
         int noOfChilds = graph.outDegree(readyTask);
         if(noOfChilds > 1) {
            fixedOrderOK = false;
            break;
         }
         if(noOfChilds == 1) {
            join = true;
            TaskVertex child = graph.childrenIterator(readyTask).next();
            if(child != commonChild) {
               if(commonChild != null) {
                  fixedOrderOK = false;
                  break;
               } else {
                  commonChild = child;
               }
            }
         }
         if(graph.inDegree(readyTask) == 1) {
            fork = true;
            TaskVertex readyTaskParent = graph.parentsIterator(readyTask).next();
            int readyTaskParentIndex = readyTaskParent.index();
            int readyTaskParentProc = this.schedule.getProcessorAllocation(readyTaskParentIndex);
            if(commonParentProc != readyTaskParentProc) {
               if(commonParentProc == -1) {
                  commonParentProc = readyTaskParentProc;
               } else {
                  fixedOrderOK = false;
                  break;
               }
            }
         }
      }

     	if(fixedOrderOK) {
         // Sorts by data arrival ascending (parent start + parent weight × its speed + edge weight
         // × fastest speed; e.g. 2 + 3×1 + 4×1 = 9), then by out-edge cost descending, then by
         // index. Tasks without a parent or child count a cost of 0.
         Collections.sort(freeList, new Comparator<TaskVertex>() {
            @Override
            public int compare(TaskVertex task0, TaskVertex task1) {
               int inEdgeCost0 = 0, inEdgeCost1 = 0;
               if(graph.inDegree(task0) == 1) {
                  TaskVertex parent0 = graph.parentsIterator(task0).next();
                  int parent0ProcSpeed = schedule.stateSpace.targetSystem.getProcSpeed(schedule.getProcessorAllocation(parent0.index()));
                  int parent0CommSpeed = schedule.stateSpace.targetSystem.getFastestProcSpeed();
                  inEdgeCost0 = schedule.getTaskStartTime(parent0.index()) + parent0.weight() * parent0ProcSpeed + graph.edgeBetween(parent0, task0).weight() * parent0CommSpeed;
               }
               if(graph.inDegree(task1) == 1) {
                  TaskVertex parent1 = graph.parentsIterator(task1).next();
                  int parent1ProcSpeed = schedule.stateSpace.targetSystem.getProcSpeed(schedule.getProcessorAllocation(parent1.index()));
                  int parent1CommSpeed = schedule.stateSpace.targetSystem.getFastestProcSpeed();
                  inEdgeCost1 = schedule.getTaskStartTime(parent1.index()) + parent1.weight() * parent1ProcSpeed + graph.edgeBetween(parent1, task1).weight() * parent1CommSpeed;
               }
               if(inEdgeCost0 != inEdgeCost1) return inEdgeCost0 - inEdgeCost1;
               int outEdgeCost0 = 0, outEdgeCost1 = 0;
               if(graph.outDegree(task0) == 1) {
                  TaskVertex child0 = graph.childrenIterator(task0).next();
                  int child0CommSpeed = schedule.stateSpace.targetSystem.getFastestProcSpeed();
                  outEdgeCost0 = graph.edgeBetween(task0, child0).weight() * child0CommSpeed;
               }
               if(graph.outDegree(task1) == 1) {
                  TaskVertex child1 = graph.childrenIterator(task1).next();
                  int child1CommSpeed = schedule.stateSpace.targetSystem.getFastestProcSpeed();
                  outEdgeCost1 = graph.edgeBetween(task1, child1).weight() * child1CommSpeed;
               }
               if(outEdgeCost0 != outEdgeCost1) return outEdgeCost1 - outEdgeCost0;
               return task0.index() - task1.index();
            }
         });
         // When there is both a shared parent processor and a shared child, out-edge costs must
         // not increase along the sorted list (e.g. 5,3,3 passes, 3,5 fails); on failure the
         // method returns with the fixed order left off. A task with no edge to the shared child
         // counts as -1.
         if(fork && join) {
            int outEdgeCost = Integer.MAX_VALUE;
            Iterator<TaskVertex> it1 = this.freeList.iterator();
            while(it1.hasNext()) {
               TaskVertex next = it1.next();
               int commSpeed = schedule.stateSpace.targetSystem.getFastestProcSpeed();
               CommEdge edge = graph.edgeBetween(next, commonChild);
               int cost = (edge != null)? edge.weight() * commSpeed : -1;
               if(cost > outEdgeCost){
                  return;
               }
               outEdgeCost = cost;
            }
         }
         // The order is accepted: both flags are set and the state space log counts the state.
         fixedOrder = true;
		   fixedOrderAtLeastOnce = true;
		   schedule.stateSpace.LOG.incStatesWithFixedOrder();
      }
   }


   public void clearLists() {}

	@Override
   public Solution getSolution() { return getSchedule(); }


   public Schedule getSchedule() {
      return schedule;
   }

   @Override
   public void clear() {
      clearLists();
   }

	@Override
   public int getFValue() {
      return fValue;
   }

	@Override
   public int getDepth() {
		return this.schedule.getNoOfTasksScheduled();
   }

	/**
	 * Counts every processor for every ready task, and returns zero once the ready tasks are used
	 * up.
	 */
	@Override
   public int numChildren() {
      if(isFullyExpanded()) return 0;
      int numReadyTasks = (freeList == null) ? 0 : freeList.size();
      return this.schedule.getNoOfProcs()*numReadyTasks;
   }

	@Override
   public State nextChild() {
      return null;
   }

	/**
	 * Each call expands the whole state through the state space and returns the child at that
	 * index, or null when the index is out of range.
	 */
	@Override
   public State getChild(int index) {
      List<State> children = schedule.stateSpace.expandState(this);
      return index < children.size() ? children.get(index) : null;
   }

	@Override
   public boolean isFullyExpanded() {
      return ! hasNextReady();
   }

	public boolean hasFixedReadyList() {
      return fixedOrder;
   }

	/**
	 * Under a fixed order only the first ready task is offered; otherwise tasks are offered while
	 * the counter is below the list size, and a null list counts as empty.
	 */
	public boolean hasNextReady() {
      if(fixedOrder) {
         return freeList.size() > 0 && nextReadyTask == 0;
      } else {
         int numReadyTasks = (freeList == null) ? 0 : freeList.size();
         return nextReadyTask < numReadyTasks;
      }
   }

   /**
    * Returns the task at the counter and advances it; under a fixed order a second call throws.
    */
   public TaskVertex getNextReady() {
      if(fixedOrder && nextReadyTask > 0) {
         throw new RuntimeException("Called getNextReady, but hasNextReady is false.");
      }
		if(this.freeList.size() == 0) {
			System.out.println("what?");
		}
      TaskVertex ready = freeList.get(nextReadyTask);
      nextReadyTask++;
      return ready;
   }


   public List<TaskVertex> getReadyList() {
      return freeList;
   }

	/**
	 * Builds a text form with the f value, then the schedule, then each ready task on its own
	 * line.
	 */
	@Override
   public String toString() {
      String temp = "";
		temp+="f: "+getFValue()+"\n";
		temp+=schedule.toString();
   	temp+="READY LIST\n";
   	if(freeList != null) for(int i=0; i<freeList.size(); i++) {
      	temp+=freeList.get(i).toString();
     		temp+="\n";
      }
      return temp;
   }

}
