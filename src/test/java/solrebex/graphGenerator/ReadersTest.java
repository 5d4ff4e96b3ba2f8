/*
 * Checks the two graph readers. The GXL generator takes the graph id as the name, keeps tasks in
 * node order and reads node and edge weights. The dot reader names the graph after its file, not
 * the digraph name. It numbers tasks in order of first appearance, including appearances as edge
 * endpoints.
 */
package solrebex.graphGenerator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import solrebex.graphGenerator.graphReaders.DotReader;
import solrebex.schedule.CommEdge;
import solrebex.schedule.TaskGraph;
import solrebex.schedule.TaskVertex;

class ReadersTest {

	@Test
	void gxlGivesTheGraphIdTasksInFileOrderAndWeights(@TempDir Path dir) throws IOException {
		// the DTD is not fetched, and attributes other than Weight are ignored
		Path file = Files.writeString(dir.resolve("g.gxl"), "<?xml version=\"1.0\"?>\n"
				+ "<!DOCTYPE gxl SYSTEM \"http://www.gupro.de/GXL/gxl-1.0.dtd\">\n"
				+ "<gxl><graph id=\"InTree_Nodes_3\">"
				+ "<node id=\"x\"><attr name=\"Start time\"><int>9</int></attr><attr name=\"Weight\"><int>4</int></attr></node>"
				+ "<node id=\"y\"><attr name=\"Weight\"><int> 2 </int></attr></node>"
				+ "<node id=\"z\"><attr name=\"Weight\"><int>7</int></attr></node>"
				+ "<edge from=\"y\" to=\"z\"><attr name=\"Weight\"><int>3</int></attr></edge>"
				+ "<edge from=\"x\" to=\"z\"><attr name=\"Weight\"><int>5</int></attr></edge></graph></gxl>");

		// The file names a remote DTD; the existing comment says it is not fetched.
		TaskGraph<TaskVertex, CommEdge<TaskVertex>> graph = GXLGraphGenerator.generate(file.toFile());
		assertEquals("InTree_Nodes_3", graph.name());
		assertEquals("x y z", graph.task(0).name() + " " + graph.task(1).name() + " " + graph.task(2).name());
		assertEquals(4, graph.task(0).weight());
		// The weight text " 2 " is read as 2, so surrounding whitespace is trimmed.
		assertEquals(2, graph.task(1).weight());
		// Edges are looked up by their endpoints, so the order in which they are listed does not
		// matter.
		assertEquals(5, graph.edgeBetween(graph.task(0), graph.task(2)).weight());
		assertEquals(3, graph.edgeBetween(graph.task(1), graph.task(2)).weight());
		assertEquals(2, graph.sizeEdges());
	}

	@Test
	void gxlWithoutAWeightIsRefused(@TempDir Path dir) throws IOException {
		Path file = Files.writeString(dir.resolve("g.gxl"), "<gxl><graph id=\"g\"><node id=\"x\"/></graph></gxl>");
		// A node without a Weight attribute makes generation throw IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> GXLGraphGenerator.generate(file.toFile()));
	}

	@Test
	void dotIsNamedAfterItsFileWithTasksInOrderOfFirstAppearance(@TempDir Path dir) throws IOException {
		Path file = Files.writeString(dir.resolve("Join_Nodes_3.dot"),
				"digraph \"other name\" { b [Weight=3]; a -> c [Weight=2]; b -> c [Weight=1]; a [Weight=4]; c [Weight=6]; }");

		TaskGraph<TaskVertex, CommEdge<TaskVertex>> graph = DotReader.read(new File(file.toString()));
		// The name comes from the file name with ".dot" removed; "other name" is ignored.
		assertEquals("Join_Nodes_3", graph.name());
		// b is declared first and a first appears as an edge source, so the order is b, a, c.
		assertEquals("b a c", graph.task(0).name() + " " + graph.task(1).name() + " " + graph.task(2).name());
		for (int i = 0; i < 3; i++) {
			// Each task's index equals its position in the graph.
			assertEquals(i, graph.task(i).index());
		}
		// task(1) is a, whose weight 4 is given only after its first appearance in an edge.
		assertEquals(4, graph.task(1).weight());
		assertEquals(2, graph.edgeBetween(graph.task(1), graph.task(2)).weight());
		assertEquals(2, graph.inDegree(graph.task(2)));
	}
}
