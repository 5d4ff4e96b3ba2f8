/*
 * Runs one scheduling job from start to end. It may reverse the input graph for join and in-tree
 * shapes and may renumber tasks by bottom level. It loads a scheduler and a state space by class
 * name, seeds an upper bound from a heuristic schedule, then runs the search. Afterwards it maps a
 * reversed result back onto the original graph, validates it, writes output and records the status
 * and elapsed time. solve rewrites fields of the AlgoParameters it is given (inputTaskGraph,
 * heuristicSchedule, heuristicSL), so callers see those changes after it returns.
 */
package eltaria.common;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

import eltaria.schedulers.Scheduler;
import eltaria.states.State;
import eltaria.statespaces.SchedulingStateSpace;

import parcgraph.graph.Utils;

import solrebex.schedule.BasicCommEdge;
import solrebex.schedule.BasicTaskGraph;
import solrebex.schedule.BasicTaskVertex;
import solrebex.schedule.CommEdge;
import solrebex.schedule.TaskGraph;
import solrebex.schedule.TaskVertex;
import solrebex.schedulers.SchedulerApp;

/**
 * Class for initiating the scheduling process given a set of parameters and other
 * parts of the system.
 * 
 */
public class Solver {
	
	/**
	 * Starts as IN_PROGRESS; solve sets SUCCESS, TIMEOUT, OUT_OF_MEMORY or ERROR on each path that
	 * ends after the search.
	 */
	public enum SolverStatus { IN_PROGRESS, SUCCESS, TIMEOUT, OUT_OF_MEMORY, ERROR }
	
	/**
	 * Null until scheduler.schedule returns; on reversed runs it is replaced by the unreversed
	 * schedule.
	 */
	private Solution optimalSolution;
	private Scheduler scheduler;
	/**
	 * Set only in the reversal branch, where it keeps the original graph so the result can be
	 * mapped back onto it.
	 */
	private TaskGraph<TaskVertex, CommEdge<TaskVertex>> graph; 
	private long timeTaken;
	/**
	 * Set only on timeout or out-of-memory, to the best state's f-value, or -1 when there is no
	 * best state.
	 */
	public int bestFValue;
	
	public Solution getOptimalSolution() {
		return optimalSolution;
	}

	public long getTimeTaken() {
		return timeTaken;
	}

	public SolverStatus getStatus() {
		return status;
	}

	private SolverStatus status = SolverStatus.IN_PROGRESS;
	
	/**
	 * Delegates to the scheduler, which exists only after solve has instantiated it.
	 */
	public Log getLog() {
		return scheduler.getLog();
	}

	public void solve(AlgoParameters parameters) {
		// The same condition is tested again after the search to undo the reversal.
		if (parameters.reverseJoin && (parameters.dagStructure == AlgoParameters.DagStructure.JOIN
				|| parameters.dagStructure == AlgoParameters.DagStructure.IN_TREE)) {
			graph = parameters.inputTaskGraph;
			
			// Do the reversal!
			TaskGraph<TaskVertex, CommEdge<TaskVertex>> reverseGraph = 
					new BasicTaskGraph<TaskVertex, CommEdge<TaskVertex>>(graph.name() + "reverse", graph.sizeTasks());
			for (TaskVertex v : graph.vertices())
				reverseGraph.add(v);
			
			for (CommEdge<TaskVertex> e : graph.edges()) {
				// Each edge is flipped to run to→from with the same name and weight, so a join's
				// many-to-one edges become one-to-many.
				CommEdge<TaskVertex> reverseEdge = new BasicCommEdge<>(e.name(), e.to(), e.from(), true);
				reverseEdge.setWeight(e.weight());
				reverseGraph.add(reverseEdge);
			}
			
			// Use reversed graph for scheduling
			parameters.inputTaskGraph = reverseGraph;
		}
		
		// Runs after the reversal, so when both options are on, the renumbered graph is built from
		// the reversed one.
		if (parameters.useTopoOrderedTasks) {
			parameters.inputTaskGraph = orderGraph(parameters.inputTaskGraph);
		}
		
		// Instantiate scheduler
		try {
			String schedulerPackagePath = "eltaria.schedulers.";
			
			// The name is resolved relative to the eltaria.schedulers package and needs a public
			// no-argument constructor; any failure ends the process.
			scheduler = (Scheduler) Class.forName(schedulerPackagePath+parameters.schedulerName).newInstance();
		} catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
			e.printStackTrace();
			System.err.println("Scheduler could not be created. Check that the specified classname is correct.");
			System.exit(1);
		}
		
		// Instantiate state space
		SchedulingStateSpace problem = null;
		try {
			String statespacePackagePath = "eltaria.statespaces.";
			
			// The state space needs a public constructor taking AlgoParameters and receives the
			// already reversed or reordered graph.
			problem = 
					(SchedulingStateSpace) Class.forName(statespacePackagePath+parameters.stateSpaceName)
					.getConstructor(AlgoParameters.class).newInstance(parameters);
		} catch (InvocationTargetException | NoSuchMethodException | ClassNotFoundException | InstantiationException | IllegalAccessException e) {
			e.printStackTrace();
			System.err.println("Scheduler could not be created. Check that the specified classname is correct.");
			System.exit(1);
		} 
		
		if (parameters.useHeuristicSuite) {
			System.out.println("WARNING: heuristic suite not compatible with heterogeneous processors or duplication!!!");
			
			// The suite's cost is multiplied by the fastest processor speed to give heuristicSL,
			// whereas the list schedule's cost is used as it is.
			parameters.heuristicSchedule = new LibScheduleWrapper(SchedulerApp.runAll(parameters.inputTaskGraph, parameters.nOfProcs));
			parameters.heuristicSL = parameters.heuristicSchedule.cost()*parameters.targetSystem.getFastestProcSpeed(); 
		} else {
			parameters.heuristicSchedule = Schedule.getListSchedule(problem);
			parameters.heuristicSL = parameters.heuristicSchedule.cost();
		}
		
		// problem is non-null here because every failure to build it exits the process.
		problem.LOG.printGraphInfo(parameters);
		
		// Finally, we are ready!
		long start = System.currentTimeMillis();
		try {
			optimalSolution = scheduler.schedule(problem, parameters);
		} catch (OutOfMemoryError e) {
			// The best f-value is read before clearMemory is called; -1 is passed to
			// printResultStats in place of a schedule cost.
			bestFValue = scheduler.getBest() == null? -1: scheduler.getBest().getFValue();
			scheduler.clearMemory();
			System.gc();
			System.gc();
			
			Log log = scheduler.getLog();
			this.timeTaken = System.currentTimeMillis() - start;
			log.printResultStats(parameters, -1, System.currentTimeMillis() - start, problem.bestFValuePerDepth);
			System.err.println("FATAL: Out of memory, optimal schedule not computed!");
			status = SolverStatus.OUT_OF_MEMORY;
			return;
		} catch (TimeOutException e) {
			// A timeout records the best f-value and elapsed time in the same way, but without
			// clearing memory.
			State best = scheduler.getBest();
			bestFValue = best == null? -1: best.getFValue();
			this.timeTaken = System.currentTimeMillis() - start;
			scheduler.getLog().printResultStats(parameters, -1, System.currentTimeMillis() - start, problem.bestFValuePerDepth);
			System.err.println("Time limit exceeded, optimal schedule not computed!");
			status = SolverStatus.TIMEOUT;
			return;
		}
		// This local shadows the field and is reused below for logging and output.
		long timeTaken = System.currentTimeMillis() - start;
		this.timeTaken = timeTaken;
		
		// Validate the schedule (if necessary)
		if (optimalSolution instanceof Schedule) {
			Schedule optimalSchedule = (Schedule) optimalSolution;
			
			if (parameters.reverseJoin && (parameters.dagStructure == AlgoParameters.DagStructure.JOIN
									 || parameters.dagStructure == AlgoParameters.DagStructure.IN_TREE)) {
				// Unreverse scheduling!
				TaskGraph<TaskVertex, CommEdge<TaskVertex>> reverseGraph = parameters.inputTaskGraph;
				parameters.inputTaskGraph = graph;
				problem.graph = graph;
				
				// Built after problem.graph is reset, so the new schedule refers to the original
				// graph.
				Schedule unreversedSchedule = new Schedule(problem);
				ArrayList<Integer> taskIndices = new ArrayList<Integer>(graph.sizeTasks());
				for (int i = 0; i < graph.sizeTasks(); i++) taskIndices.add(i);
				
				final Schedule temp = optimalSchedule;
				// Sorts indices by descending start time in the reversed schedule; reversed start
				// times 0, 4 and 9 for indices 0, 1 and 2 give the order 2, 1, 0.
				Collections.sort(taskIndices, new Comparator<Integer>() {
					@Override
					public int compare(Integer o1, Integer o2) {
						return temp.getTaskStartTime(o2)-temp.getTaskStartTime(o1);
					}
				});
				
				for (int i : taskIndices) {
					TaskVertex task = null;
					// A reversed task is matched to its original by name, because vertex objects
					// and indices may differ after orderGraph.
					TaskVertex rTask = reverseGraph.task(i);
					for (TaskVertex t : graph.vertices()) {
						if (t.name().equals(rTask.name())) {
							task = t;
							break;
						}
					}
					
					// Each task keeps the processor it had in the reversed schedule.
					unreversedSchedule.scheduleTaskOnProc(task, optimalSchedule.getProcessorAllocation(i));
				}
				
				optimalSolution = unreversedSchedule;
				optimalSchedule = unreversedSchedule;
			}
			
			// Validation uses the original graph, which has been restored by this point on
			// reversed runs.
			boolean valid = Validator.validateSchedule(optimalSchedule, parameters.inputTaskGraph);
			if (!valid) {
				scheduler.getLog().printResultStats(parameters, -3, timeTaken, problem.bestFValuePerDepth);
				System.err.println("FATAL: Computed schedule was not valid!");
				status = SolverStatus.ERROR; 
				// An invalid schedule sets ERROR and then throws an unchecked exception without a
				// message.
				throw new RuntimeException();
			}
			
			if (parameters.outputFilename != null)
				new OutputGenerator().generateOutputFile(parameters, optimalSchedule, scheduler.getLog(), (int) timeTaken);
		}
		
		// A LibScheduleWrapper result is written in the plain text format instead of GXL.
		if (optimalSolution instanceof LibScheduleWrapper) {
			if (parameters.outputFilename != null)
				new OutputGenerator().generateDuplicationOutputFile(parameters, ((LibScheduleWrapper)optimalSolution).getSchedule());
		}
		
		// Summarise the algorithm
		scheduler.getLog().printResultStats(parameters, optimalSolution.cost(), timeTaken, problem.bestFValuePerDepth);
		
		status = SolverStatus.SUCCESS;
	}

	private TaskGraph orderGraph(TaskGraph graph) {
		Iterator<TaskVertex> originalTasks = graph.tasksIterator();
		// Orders tasks from highest to lowest bottom level; the comparator gives tasks with equal
		// bottom levels no order of their own.
		Iterator<TaskVertex> sortedTasks = Utils.sortedIterator(originalTasks, new Comparator<TaskVertex>() {
			@Override
			public int compare(TaskVertex task0, TaskVertex task1) {
				//order from highest bl to lowest 
				return graph.getBottomLevel(task1) - graph.getBottomLevel(task0); 
			}
		});
		
		// New vertices get their sorted position as index, so the task with the highest bottom
		// level gets index 0.
		TaskGraph orderedGraph = new BasicTaskGraph(graph.name(), graph.sizeTasks());
		HashMap<TaskVertex, TaskVertex> oldNewTaskMap = new HashMap<TaskVertex, TaskVertex>();
		int index =0;
		while (sortedTasks.hasNext()) {
			TaskVertex temp = sortedTasks.next();
			// Only the name and weight are copied to the new vertex.
			TaskVertex newTask = new BasicTaskVertex(temp.name(), index);
			newTask.setWeight(temp.weight());
			
			orderedGraph.add(newTask);
			oldNewTaskMap.put(temp, newTask);
			index++;
		}
		
		Iterator<CommEdge<TaskVertex>> edgeIt = graph.edgesIterator();
		while (edgeIt.hasNext()) {
			CommEdge<TaskVertex> edge = edgeIt.next();
			// Endpoints are remapped through the map, and the edge name is rebuilt as "from-to"
			// from the new vertices' names.
			TaskVertex from = oldNewTaskMap.get(edge.from());	
			TaskVertex to = oldNewTaskMap.get(edge.to());		
			
			CommEdge<TaskVertex> newEdge = new BasicCommEdge<TaskVertex>(from.name()+"-"+to.name(), from, to, true);
			newEdge.setWeight(edge.weight());
			
			orderedGraph.add(newEdge);
		}
		orderedGraph.setName(graph.name());
		
		return orderedGraph;
	}

	/**
	 * Runs the solver with parameters taken from the command line.
	 */
	public static void main(String[] args) throws IOException {
		// The command-line arguments are parsed into AlgoParameters, which drive the whole run.
		AlgoParameters parameters = new AlgoParameters(args);
		
		Solver solver = new Solver();
		solver.solve(parameters);
	}
	
}
