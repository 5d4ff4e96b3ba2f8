/*
 * Builds a schedule with Monte Carlo tree search, committing one task placement per move for
 * noOfTasks moves. Each move runs a batch of playouts from the current node. Selection descends by
 * the lowest evaluation score until it reaches a terminal node or a node with untried placements,
 * which it expands at random. Simulation then finishes that schedule with random placements, and
 * backpropagation folds the resulting length into the running mean of every ancestor. The
 * best-scoring child becomes the next move's root.
 */
package eltaria.schedulers;

import java.awt.Point;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import eltaria.common.AlgoParameters;
import eltaria.common.Schedule;
import eltaria.common.Solution;
import eltaria.common.TimeOutException;
import eltaria.states.State;
import eltaria.states.decorators.MCTSStateDecorator;
import eltaria.statespaces.SchedulingStateSpace;

import solrebex.schedule.TaskVertex;

public class MonteCarloScheduler extends Scheduler {

	/**
	 * Reset to 1 at the start of each move and incremented once per playout. It feeds the
	 * exploration term in evaluationFunction.
	 */
	private double totalNumberOfVisits;
	/**
	 * Sum of all task weights, set in schedule. A tenth of it scales the exploration term, so that
	 * term grows with the size of the problem.
	 */
	private double sequentialTime;
	/**
	 * Shortest simulated schedule length seen by this instance. It is not reset between calls to
	 * schedule.
	 */
	private double bestLength = Integer.MAX_VALUE;
	
	@Override
	public State getBest() {
		return null;
	}

	@Override
	public Solution schedule(SchedulingStateSpace stateSpace, AlgoParameters parameters) throws TimeOutException {
		this.LOG = stateSpace.LOG;
		this.stateSpace = stateSpace;
		this.parameters = parameters;
		
		sequentialTime = 0;
		for(TaskVertex v : stateSpace.tasks){
			sequentialTime += v.weight();
		}
		
		// initialize the empty schedule and MCTS node
		Schedule initialSchedule = new Schedule(stateSpace);
		MCTSStateDecorator root = new MCTSStateDecorator(initialSchedule, getFreeTaskList(initialSchedule));
	
		// run the MCTS algorithm
		MCTSStateDecorator current = root;
		// Each move places exactly one task, because randomExpand schedules one task per child. So
		// noOfTasks moves reach a complete schedule.
		int numberOfPlayout = 2000;
		for(int move = 0; move < stateSpace.noOfTasks; move++){
			MCTSStateDecorator bestChild = runPlayout(current, numberOfPlayout);	
			current = new MCTSStateDecorator(bestChild);
		}
		
		System.out.println(current.schedule.getScheduleLength());
		
		return current.schedule;
	}

	@Override
	public void clearMemory() {

	}
	
	/**
	 * get all the schedulable tasks from the input schedule
	 */
	private List<TaskVertex> getFreeTaskList(Schedule schedule){
		
		List<TaskVertex> freeTaskList = new ArrayList<TaskVertex>();
		
		for(TaskVertex v : stateSpace.tasks){
			// A start time of -1 marks a task that is not yet placed, so this keeps ready tasks
			// that are still unscheduled.
			if(schedule.isReady(v, parameters) && schedule.getTaskStartTime(v.index()) == -1){
				freeTaskList.add(v);
			}
		}
		
		return freeTaskList;
	}
	
	private MCTSStateDecorator runPlayout(MCTSStateDecorator current, int numOfPlayout){
		
		totalNumberOfVisits = 1;
		for(int i = 0; i < numOfPlayout; i++){
			playout(current);
			totalNumberOfVisits++;
		}
			
		return getBestChild(current);
	}
	
	private void playout(MCTSStateDecorator current){
		MCTSStateDecorator selectedNode = selection(current);
		Schedule resultSchedule = simulation(selectedNode);
		backpropagation(selectedNode, resultSchedule.getScheduleLength());
	}
	
	private void backpropagation(MCTSStateDecorator selectedNode, double scheduleLength){
		 MCTSStateDecorator currentNode = selectedNode;
		 while(currentNode != null){
			 // Incremental mean: with a value of 20 over 3 visits and a new length of 24, the
			 // total becomes 60 + 24 = 84, and 84 / 4 gives a new value of 21.
			 double previousValueTotal = currentNode.value * currentNode.visits;
			 currentNode.visits++;
			 currentNode.value = (previousValueTotal + scheduleLength) / currentNode.visits;
			 currentNode = currentNode.parent;
		 }
	}
	
	private Schedule simulation(MCTSStateDecorator selectedNode){
		Schedule temp = new Schedule(selectedNode.schedule);
		while(temp.getNoOfTasksScheduled() != temp.stateSpace.noOfTasks){
			List<TaskVertex> freeTaskList = getFreeTaskList(temp);
			// Picks a processor and a ready task uniformly. It relies on at least one ready task
			// existing while tasks remain unplaced, since nextInt(0, 0) throws
			// IllegalArgumentException.
			int processor = ThreadLocalRandom.current().nextInt(0, temp.stateSpace.noOfProcs);
			int task = ThreadLocalRandom.current().nextInt(0, freeTaskList.size());
			temp.scheduleTaskOnProc(freeTaskList.get(task), processor);
		}
		
		if(temp.getScheduleLength() < bestLength){
			bestLength = temp.getScheduleLength();
		}
		
		return temp;
	}
	
	/**
	 * select a node in the MCTS tree for simulation
	 */
	private MCTSStateDecorator  selection(MCTSStateDecorator current){
		MCTSStateDecorator temp = current;
		while(true){
			if(temp.isTerminal()){
				return temp;
			}
			if(!temp.isFullyExpanded()){
				return randomExpand(temp); //expand to a random node
			}
			temp = getBestChild(temp);
		}
	}
	
	private MCTSStateDecorator getBestChild(MCTSStateDecorator temp){
		MCTSStateDecorator best = null;
		// Lower scores win. A node with no children returns null.
		double min = Integer.MAX_VALUE;
		for(MCTSStateDecorator child : temp.children){
			double evaluatedValue = evaluationFunction(child);
			if(evaluatedValue < min){
				min = evaluatedValue;
				best = child;
			}
		}
		return best;
	}
	
	/**
	 * average schedule length of the child minus an exploration term
	 */
	private double evaluationFunction(MCTSStateDecorator child){
		// Example: with a sequential time of 50 the constant is 5. With 101 total visits and a
		// child visited 4 times, sqrt(ln 102 / 4) ≈ 1.075, so a child with mean 30 scores about 30
		// - 5.38 = 24.62.
		double constant = sequentialTime / 10;
		double exploration = constant * Math.sqrt(Math.log1p(totalNumberOfVisits)/child.visits);
		return child.value - exploration;
	}
	
	/**
	 * expand to a random node from the input node
	 */
	private MCTSStateDecorator randomExpand(MCTSStateDecorator temp){
		int numberOfFreeTask = temp.freeTaskList.size();
		int numberOfProcessor = stateSpace.noOfProcs;
		int processor,task;
		// The loop retries until it finds a (processor, task index) pair not yet tried. It ends
		// only because selection calls it on nodes that are not fully expanded.
		while(true){
			processor = ThreadLocalRandom.current().nextInt(0, numberOfProcessor);
			task = ThreadLocalRandom.current().nextInt(0, numberOfFreeTask);
			if(!temp.childrenTracker.contains(new Point(processor, task))){
				break;
			}
		}
		
		Schedule cloneSchedule = new Schedule(temp.schedule);
		cloneSchedule.scheduleTaskOnProc(temp.freeTaskList.get(task), processor);
		MCTSStateDecorator childNode = new MCTSStateDecorator(cloneSchedule, getFreeTaskList(cloneSchedule));
		temp.children.add(childNode);
		temp.childrenTracker.add(new Point(processor, task));
		// The parent link is what backpropagation follows up to the root.
		childNode.parent = temp;
		
		return childNode;
	}

}
