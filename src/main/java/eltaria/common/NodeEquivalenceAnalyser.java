package eltaria.common;

import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import solrebex.schedule.BasicCommEdge;
import solrebex.schedule.CommEdge;
import solrebex.schedule.TaskGraph;
import solrebex.schedule.TaskVertex;

/**
 * Marks nodes with the same parents, children and communication costs in the input graph.
 * 
 */
public class NodeEquivalenceAnalyser {

	/**
	 * Checks the nodes in order and marks virtual edges between nodes which have the same
	 * parents and children, the same communication costs to and from them, and the same
	 * computation cost. Each node without a virtual parent starts a chain to every later
	 * equivalent node. We mark the pairs of nodes by creating artificial edges and using the
	 * "virtual edge" feature of the task graph implementation. 
	 * 
	 * @param graph A topologically numbered task graph
	 */
	public static void analyse(TaskGraph<TaskVertex, CommEdge<TaskVertex>> graph) {
		// Snapshot of the tasks in graph order; index i is assumed to follow the topological
		// numbering, so each task is compared only with later tasks (j > i).
		TaskVertex[] tasks = Iterables.toArray(graph.tasks(), TaskVertex.class);
		
		// Mark the pairs of nodes equivalent
		loop:
		for (int i = 0; i < graph.sizeTasks(); i++) {
			// Use a bogus edge to mark pairs found to be equivalent
			TaskVertex last = tasks[i];
			// A task with a virtual in-edge already sits in an earlier chain, so it does not start
			// a chain of its own.
			if (graph.virtualInDegree(tasks[i]) != 0) continue loop;
			for (int j = i + 1; j < graph.sizeTasks(); j++) {
				// The cheap weight test runs first; the edge-weight checks scan every edge of the
				// graph for each parent or child.
				if (tasks[i].weight() == tasks[j].weight() &&
					haveSameParents(graph, tasks[i], tasks[j]) &&
					haveSameChildren(graph, tasks[i], tasks[j]) &&
					haveSameParentEdgeWeights(graph, tasks[i], tasks[j]) &&
					haveSameChildrenEdgeWeights(graph, tasks[i], tasks[j])) {
					// If all is well, add a bogus edge and move on
					CommEdge<TaskVertex> e = new BasicCommEdge<>(last.name() + "-" + tasks[j].name(), 
							last, tasks[j], true);
					// Edges are chained rather than all leaving tasks[i]: for equivalent tasks 2,
					// 5 and 7 the virtual edges are 2-5 and 5-7.
					graph.addVirtual(e);
					last = tasks[j];
				}
			}
		}
	}
	
	/**
	 * @return true if tasks1 and task2 have exactly the same parents, false otherwise.
	 */
	private static boolean haveSameParents(TaskGraph<TaskVertex, CommEdge<TaskVertex>> graph, 
			TaskVertex task1, TaskVertex task2) {
		// Equal counts plus every parent of task2 being among task1's parents means the parent
		// sets match, provided no parent repeats.
		if (graph.inDegree(task1) != graph.inDegree(task2))
			return false;
		
		List<TaskVertex> task1Parents = new ArrayList<>();
		for (Iterator<TaskVertex> it = graph.parentsIterator(task1); it.hasNext();)
			task1Parents.add(it.next());

		for (Iterator<TaskVertex> it = graph.parentsIterator(task2); it.hasNext();) {
			if (!task1Parents.contains(it.next()))
				return false;
		}
		return true;
	}
	
	/**
	 * @return true if tasks1 and task2 have exactly the same children, false otherwise.
	 */
	@SuppressWarnings("rawtypes")
	private static boolean haveSameChildren(TaskGraph graph, TaskVertex task1, TaskVertex task2) {
		if (graph.outDegree(task1) != graph.outDegree(task2))
			return false;
		
		List<TaskVertex> task1Children = new ArrayList<>();
		for (Iterator<TaskVertex> it = graph.childrenIterator(task1); it.hasNext();)
			task1Children.add(it.next());

		for (Iterator<TaskVertex> it = graph.childrenIterator(task2); it.hasNext();) {
			if (!task1Children.contains(it.next()))
				return false;
		}
		return true;
	}
	
	/**
	 * @return true if all edges from parents of tasks1/2 to task1/2 respectively have identical edge weights, false otherwise.
	 */
	@SuppressWarnings({ "rawtypes" })
	private static boolean haveSameParentEdgeWeights(TaskGraph graph, TaskVertex task1, TaskVertex task2) {
		// The two weights start at different values so they never compare equal before a matching
		// edge has been seen.
		int weight1 = Integer.MIN_VALUE;
		int weight2 = Integer.MAX_VALUE;
		
		if (graph.inDegree(task1) != graph.inDegree(task2))
			return false;
		
		List<TaskVertex> task1Parents = new ArrayList<>();
		for (Iterator<TaskVertex> it = graph.parentsIterator(task1); it.hasNext();)
			task1Parents.add(it.next());
		
		for (Iterator<TaskVertex> task2Parents = graph.parentsIterator(task2); task2Parents.hasNext(); ) {
			TaskVertex task2Parent = task2Parents.next();
			if (!task1Parents.contains(task2Parent))
				return false;
			
			Iterable<CommEdge<TaskVertex>> edges = graph.edges();
			for (CommEdge<TaskVertex> e : edges) {
				// Edges are matched by task name, not by object identity.
				if (e.from().name().equals(task2Parent.name()) && e.to().name().equals(task1.name())) {
					weight1 = e.weight();
				} else if (e.from().name().equals(task2Parent.name()) && e.to().name().equals(task2.name())) {
					weight2 = e.weight();
				}
			}
			
			if (weight1 != weight2) return false;
		}
		

		return true;
	}
	
	/**
	 * @return true if all edges from task1/2 to the children of task1/2 have identical edge weights, false otherwise.
	 */
	@SuppressWarnings({ "rawtypes" })
	private static boolean haveSameChildrenEdgeWeights(TaskGraph graph, TaskVertex task1, TaskVertex task2) {
		// Same role as in haveSameParentEdgeWeights: unequal starting values, so a missing edge
		// cannot pass as equal.
		int weight1 = Integer.MIN_VALUE;
		int weight2 = Integer.MAX_VALUE;
		
		if (graph.outDegree(task1) != graph.outDegree(task2))
			return false;
		
		List<TaskVertex> task1Children = new ArrayList<>();
		for (Iterator<TaskVertex> it = graph.childrenIterator(task1); it.hasNext();)
			task1Children.add(it.next());
		
		for (Iterator<TaskVertex> it = graph.childrenIterator(task2); it.hasNext();) {
			TaskVertex t = it.next();
			if (!task1Children.contains(t))
				return false;
			
			for (Iterator<CommEdge<TaskVertex>> edges = graph.edgesIterator(); edges.hasNext(); ) {
				CommEdge<TaskVertex> e = edges.next();
				if (e.from().name().equals(task1.name()) && e.to().name().equals(t.name())) {
					weight1 = e.weight();
				} else if (e.from().name().equals(task2.name()) && e.to().name().equals(t.name())) {
					weight2 = e.weight();
				}
			}
			
			if (weight1 != weight2) return false;
		}
		

		return true;
	}
}
