package eltaria.states.decorators;

import java.awt.Point;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import eltaria.common.Schedule;

import solrebex.schedule.TaskVertex;

/**
 * A node of the Monte Carlo tree search: a partial schedule, the tasks free to be scheduled next, and the mean
 * schedule length of the playouts through it.
 */
public class MCTSStateDecorator {

	public final Schedule schedule;
	public final List<TaskVertex> freeTaskList;
	public final List<MCTSStateDecorator> children = new ArrayList<>();
	/** The (processor, index in the free task list) pairs already expanded into children */
	public final Set<Point> childrenTracker = new HashSet<>();
	public MCTSStateDecorator parent;
	public double value;
	public int visits;

	public MCTSStateDecorator(Schedule schedule, List<TaskVertex> freeTaskList) {
		this.schedule = schedule;
		this.freeTaskList = freeTaskList;
	}

	/** A new root for the search: the node's schedule and free tasks, without its tree. */
	public MCTSStateDecorator(MCTSStateDecorator node) {
		// The new root starts with no children, parent or visits, and shares the node's schedule
		// and free task list without copying them.
		this(node.schedule, node.freeTaskList);
	}

	public boolean isTerminal() {
		// With no free task left, the schedule is complete.
		return freeTaskList.isEmpty();
	}

	public boolean isFullyExpanded() {
		// Every free task can go on every processor, so 3 free tasks on 2 processors make the node
		// fully expanded after 6 children.
		return childrenTracker.size() == freeTaskList.size() * schedule.getNoOfProcs();
	}
}
