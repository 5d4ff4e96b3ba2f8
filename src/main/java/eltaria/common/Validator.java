/*
 * Checks a schedule against its task graph. First, each task's start is compared with every
 * parent's finish, plus communication time when the two tasks sit on different processors. Then
 * each task is checked against the other tasks on its processor for overlap. A duration is task
 * weight times the processor's speed factor from the target system, and a communication cost is
 * edge weight times the factor for the processor pair. The first violation makes validateSchedule
 * return false.
 */
package eltaria.common;

import com.google.common.collect.Iterables;

import java.util.Iterator;

import solrebex.schedule.CommEdge;
import solrebex.schedule.TaskGraph;
import solrebex.schedule.TaskVertex;

/*
 * Used to check the correctness of a schedule by verifying that
 * 1. No two tasks overlap on a single processor
 * 2. All precedence constraints are followed
 */

public class Validator {
	
	public static boolean validateSchedule(Schedule schedule, TaskGraph<TaskVertex, CommEdge<TaskVertex>> taskGraph) {
		TaskVertex [] allTasks = Iterables.toArray(taskGraph.tasks(), TaskVertex.class);
		for (int i = 0; i < allTasks.length; i++) {
			boolean correct = verifyPrecedenceConstraint(schedule, allTasks[i], taskGraph);
			if (!correct)
				return false;
		}
		
		for (int j=0; j<allTasks.length; j++) {
			if (!verifyNoOverlaps(schedule, allTasks[j], taskGraph))
				return false;
		}			
		
		return true;
	}

	private static boolean verifyPrecedenceConstraint(Schedule s, TaskVertex t, TaskGraph g) {
		Iterator<TaskVertex> i = g.parentsIterator(t);

		while (i.hasNext()) {
			TaskVertex parent = i.next();

			int taskProc = s.getProcessorAllocation(t.index());
			int parentProc = s.getProcessorAllocation(parent.index());
			int parentProcSpeed = s.stateSpace.targetSystem.getProcSpeed(parentProc);

			// If same processor, comm time is zero
			if(parentProc == taskProc) {
				// A parent starting at 0 with weight 3 and speed factor 2 finishes at 6, so a
				// child on the same processor must start at 6 or later.
				if(s.getTaskStartTime(t.index()) < s.getTaskStartTime(parent.index()) + parent.weight() * parentProcSpeed) {
					return false;
				}
			} else {
				int commSpeed = s.stateSpace.targetSystem.getCommSpeedForProcs(parentProc, taskProc);
				
				// An edge weight of 4 at communication factor 1 moves that bound to 10 when the
				// child runs on another processor.
				if(s.getTaskStartTime(t.index()) < s.getTaskStartTime(parent.index()) + parent.weight() * parentProcSpeed
                        + g.edgeBetween(parent, t).weight() * commSpeed) {
					return false;
				}
			}
		}

		return true;
	}
	
	private static boolean verifyNoOverlaps(Schedule schedule, TaskVertex task, TaskGraph<TaskVertex, CommEdge<TaskVertex>> g) {
		TaskVertex [] allTasks = Iterables.toArray(g.tasks(), TaskVertex.class);
		int processor = schedule.getProcessorAllocation(task.index());
		int procSpeed = schedule.stateSpace.targetSystem.getProcSpeed(processor);
		int startTime = schedule.getTaskStartTime(task.index());
		int finishTime = startTime + task.weight() * procSpeed;
		
		for(int k=0; k<allTasks.length; k++) {
			if(schedule.getProcessorAllocation(allTasks[k].index()) == processor
					&& !task.name().equals(allTasks[k].name())){
				// Only tasks starting inside [startTime, finishTime) are flagged. A task that
				// starts earlier and runs into this one is caught when that task is itself
				// checked, since every task is visited. Tasks are told apart by name, not index.
				if(schedule.getTaskStartTime(allTasks[k].index()) < finishTime
						&& schedule.getTaskStartTime(allTasks[k].index()) >= startTime) {
					return false;
				}
			}
		}	
			
		return true;
	}
}
