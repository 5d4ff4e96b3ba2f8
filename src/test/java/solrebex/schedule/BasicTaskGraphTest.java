/*
 * Builds a four-task diamond graph and checks the graph's derived measures against hand-traced
 * values. These include bottom and top levels with and without communication, loads, critical
 * path, CCR and density. It also checks that the inverse topological order puts children first,
 * that virtual edges are kept out of the degrees and the critical path, and that the measures are
 * recomputed after tasks and edges are added.
 */
package solrebex.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class BasicTaskGraphTest {

	/** a(2) -4-> b(3), a -1-> c(5), b -2-> d(1), c -6-> d */
	static TaskGraph<TaskVertex, CommEdge<TaskVertex>> diamond() {
		TaskGraph<TaskVertex, CommEdge<TaskVertex>> graph = new BasicTaskGraph<>("Diamond", 4);
		int[] weights = {2, 3, 5, 1};
		for (int i = 0; i < weights.length; i++) {
			// Each task takes its one-letter name from "abcd" and its position as its index.
			TaskVertex task = new BasicTaskVertex("abcd".substring(i, i + 1), i);
			task.setWeight(weights[i]);
			graph.add(task);
		}
		edge(graph, 0, 1, 4);
		edge(graph, 0, 2, 1);
		edge(graph, 1, 3, 2);
		edge(graph, 2, 3, 6);
		return graph;
	}

	static void edge(TaskGraph<TaskVertex, CommEdge<TaskVertex>> graph, int from, int to, int weight) {
		// Each edge is named "from-to" after its endpoint indices.
		CommEdge<TaskVertex> edge = new BasicCommEdge<>(from + "-" + to, graph.task(from), graph.task(to), true);
		edge.setWeight(weight);
		graph.add(edge);
	}

	@Test
	void levelsLoadsAndCosts() {
		TaskGraph<TaskVertex, CommEdge<TaskVertex>> graph = diamond();
		TaskVertex a = graph.task(0), b = graph.task(1), c = graph.task(2), d = graph.task(3);

		// Computation only: d=1, b=3+1=4, c=5+1=6, a=2+max(4,6)=8.
		assertEquals(List.of(8, 4, 6, 1), List.of(graph.getBottomLevelComp(a), graph.getBottomLevelComp(b),
				graph.getBottomLevelComp(c), graph.getBottomLevelComp(d)));
		// Top levels exclude the task's own weight: d=max(2+3, 2+5)=7.
		assertEquals(List.of(0, 2, 2, 7), List.of(graph.getTopLevelComp(a), graph.getTopLevelComp(b),
				graph.getTopLevelComp(c), graph.getTopLevelComp(d)));
		// With communication: b=3+2+1=6, c=5+6+1=12, a=2+max(4+6, 1+12)=15.
		assertEquals(List.of(15, 6, 12, 1), List.of(graph.getBottomLevel(a), graph.getBottomLevel(b),
				graph.getBottomLevel(c), graph.getBottomLevel(d)));
		// d's top load 10 is the sum of its ancestors' weights, 2+3+5.
		assertEquals(10, graph.getTopLoad(d));
		assertEquals(0, graph.getTopLoad(a));
		// a's bottom load 9 is the sum of its descendants' weights, 3+5+1.
		assertEquals(9, graph.getBottomLoad(a));
		assertEquals(1, graph.getBottomLoad(b));
		assertEquals(8, graph.getCompCriticalPathLength());
		assertEquals(8, graph.getCriticalPathValue());
		assertEquals(11, graph.getTotalComputationCost());
		// CCR is total communication (4+1+2+6=13) over total computation (2+3+5+1=11).
		assertEquals(13.0 / 11, graph.getCCR(), 1e-9);
		// Four edges out of 4*3/2 = 6 possible pairs.
		assertEquals(4 / 6.0, graph.density(), 1e-9);
		assertEquals(2, graph.getMaxOutDegree());
		assertEquals(4, graph.edgeBetween(a, b).weight());
		assertNull(graph.edgeBetween(a, d));
		// Edges are directed, so b to a finds nothing.
		assertNull(graph.edgeBetween(b, a));
	}

	@Test
	void inverseTopologicalOrderPutsChildrenFirst() {
		TaskGraph<TaskVertex, CommEdge<TaskVertex>> graph = diamond();
		List<TaskVertex> order = new ArrayList<>();
		graph.inverseTopologicalOrder().forEach(order::add);
		assertEquals(4, order.size());
		for (CommEdge<TaskVertex> edge : graph.edges()) {
			// For every edge, the target must come earlier in the order than the source.
			assertTrue(order.indexOf(edge.to()) < order.indexOf(edge.from()));
		}
	}

	@Test
	void measuresFollowChangesAndIgnoreVirtualEdges() {
		TaskGraph<TaskVertex, CommEdge<TaskVertex>> graph = diamond();
		assertEquals(8, graph.getCompCriticalPathLength());

		graph.addVirtual(new BasicCommEdge<>("b-c", graph.task(1), graph.task(2), true));
		// The virtual edge b-c leaves c's real in-degree at 1 and is counted only by
		// virtualInDegree and virtualChildren.
		assertEquals(1, graph.inDegree(graph.task(2)));
		assertEquals(1, graph.virtualInDegree(graph.task(2)));
		assertEquals(graph.task(2), graph.virtualChildren(graph.task(1)).next());
		// Virtual edges do not lengthen the computation critical path.
		assertEquals(8, graph.getCompCriticalPathLength());

		TaskVertex e = new BasicTaskVertex("e", 4);
		e.setWeight(4);
		graph.add(e);
		edge(graph, 3, 4, 0);
		// Adding e(4) after d with a zero-weight edge raises the path to 8+4=12, so cached
		// measures must be recomputed after a change.
		assertEquals(12, graph.getCompCriticalPathLength());
	}
}
