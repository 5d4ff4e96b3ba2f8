package eltaria.common;

import java.util.BitSet;

import solrebex.schedule.CommEdge;
import solrebex.schedule.TaskGraph;
import solrebex.schedule.TaskVertex;

//This class represents the reachability relation in the task graph as a square
//boolean matrix R of size n by n.  The relation R is defined on
//V x V by (t1, t2) \in R <=> a path from t1 to t2 exists in the task graph

public class TransitiveClosure {
	
	private final int numVertices;
	/**
	 * Holds the n by n matrix row by row, with (from, to) at bit from * n + to. With n = 4, (2, 3)
	 * is bit 11.
	 */
	private final BitSet reachabilityRelation;	
	
	public TransitiveClosure(TaskGraph<TaskVertex, CommEdge<TaskVertex>> taskGraph) {
		numVertices = taskGraph.sizeTasks();
		reachabilityRelation = new BitSet(numVertices * numVertices);
		
		// Inverse topological order finishes every child's row before its parents read it.
		for (TaskVertex t: taskGraph.inverseTopologicalOrder()) {
			int taskIndex = t.index();
			
			//A task can always reach itself
			set(taskIndex, taskIndex, true);
			
			for (TaskVertex c : taskGraph.children(t)) {
				BitSet childRow = reachableFrom(c.index());					
				for (int i = childRow.nextSetBit(0); i >= 0; i = childRow.nextSetBit(i+1)) {
					set(taskIndex, i, true);
				}
			}			
		}		
	}

    /**
     * Rows are indexed by duplicate task index. Each duplicate of a task reaches every duplicate
     * of each child and everything those reach.
     */
    public TransitiveClosure(TaskGraph<TaskVertex, CommEdge<TaskVertex>> taskGraph, DuplicationAllocation dupAllocation) {
        numVertices = dupAllocation.duplicateTasksMap.length;
        reachabilityRelation = new BitSet(numVertices * numVertices);

        for (TaskVertex t: taskGraph.inverseTopologicalOrder()) {
            int taskIndex = t.index();

            // Every duplicate of a task reaches everything reachable from any duplicate of its children
            for (int dupTask : dupAllocation.getDuplicateTaskIndices(taskIndex)) {
                //A task can always reach itself
                set(dupTask, dupTask, true);

                for (TaskVertex c : taskGraph.children(t)) {
                    for (int dupChild : dupAllocation.getDuplicateTaskIndices(c.index())) {
                        BitSet childRow = reachableFrom(dupChild);
                        for (int i = childRow.nextSetBit(0); i >= 0; i = childRow.nextSetBit(i + 1)) {
                            set(dupTask, i, true);
                        }
                    }
                }
            }
        }
    }

	// Copy constructor
	public TransitiveClosure(TransitiveClosure tc) {
		numVertices = tc.numVertices;
		// Cloning lets the copy and the original change independently.
		reachabilityRelation = (BitSet)tc.reachabilityRelation.clone();
	}
	private void set(int from, int to, boolean value) {
		reachabilityRelation.set(from * numVertices + to, value);
	}
	
	public boolean isReachable(int from, int to) {
		return reachabilityRelation.get(from * numVertices + to);
	}

	public BitSet reachableFrom(int taskIndex) {
		// BitSet.get(from, to) returns a new set indexed 0 to n-1, so changing it leaves the
		// matrix untouched.
		return reachabilityRelation.get(taskIndex * numVertices, (taskIndex + 1) * numVertices);
	}		
	
	/**
	 * Every vertex that reaches from now also reaches everything to reaches. Since from reaches
	 * itself, its own row is updated in the same loop.
	 */
	public void newEdge(int from, int to) {
		// If edge is redundant, reachability relation stays same
		if (isReachable(from, to))
			return;
			
		// Gather newly reachable
		BitSet newlyReachable = reachableFrom(to);
		
		for (int i = 0; i < numVertices; i++) {
			if (isReachable(i, from)) {
				for (int j = newlyReachable.nextSetBit(0); j >= 0; j = newlyReachable.nextSetBit(j + 1))
					set(i, j, true);
			}
		}
	}
	
}
