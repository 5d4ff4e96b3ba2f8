/*
 * Loads a DOT file through GraphStream into an in-memory graph, then copies it into a task graph.
 * Nodes become tasks keyed by the reader's node index and are added in index order; edges become
 * directed communications between the matching tasks. Read failures surface as
 * IllegalArgumentException.
 */
package solrebex.graphGenerator.graphReaders;

import java.io.File;
import java.io.IOException;

import org.graphstream.graph.Edge;
import org.graphstream.graph.Graph;
import org.graphstream.graph.Node;
import org.graphstream.graph.implementations.DefaultGraph;
import org.graphstream.stream.file.FileSourceDOT;

import solrebex.schedule.BasicCommEdge;
import solrebex.schedule.BasicTaskGraph;
import solrebex.schedule.BasicTaskVertex;
import solrebex.schedule.CommEdge;
import solrebex.schedule.TaskGraph;
import solrebex.schedule.TaskVertex;

/**
 * Reads a task graph from a DOT file: the nodes are the tasks in the order in which they first appear, the
 * edges the communications, each with a numeric attribute "Weight". The graph is named after the file.
 */
public class DotReader {

    public static TaskGraph<TaskVertex, CommEdge<TaskVertex>> read(File file) {
        String name = file.getName().replace(".dot", "");
        Graph gsGraph = new DefaultGraph(name);
        FileSourceDOT source = new FileSourceDOT();
        // The source pushes each parsed node and edge into the graph as it reads, so the graph
        // holds the whole file once readAll returns.
        source.addSink(gsGraph);
        try {
            source.readAll(file.getPath());
        } catch (IOException e) {
            throw new IllegalArgumentException("Could not read task graph " + file + ": " + e.getMessage(), e);
        }

        TaskGraph<TaskVertex, CommEdge<TaskVertex>> graph = new BasicTaskGraph<>(name, gsGraph.getNodeCount());
        TaskVertex[] tasks = new TaskVertex[gsGraph.getNodeCount()];
        for (Node node : gsGraph.getNodeSet()) {
            TaskVertex task = new BasicTaskVertex(node.getId(), node.getIndex());
            // intValue truncates a fractional weight; for example, 2.7 becomes 2.
            task.setWeight(((Number) node.getAttribute("Weight")).intValue());
            tasks[node.getIndex()] = task;
        }
        // Collecting tasks by index first and adding them in this separate loop ensures they reach
        // the task graph in index order, as its add requires.
        for (TaskVertex task : tasks) {
            graph.add(task);
        }
        for (Edge edge : gsGraph.getEdgeSet()) {
            TaskVertex from = tasks[edge.getSourceNode().getIndex()];
            TaskVertex to = tasks[edge.getTargetNode().getIndex()];
            CommEdge<TaskVertex> commEdge = new BasicCommEdge<>(from.name() + "-" + to.name(), from, to, true);
            commEdge.setWeight(((Number) edge.getAttribute("Weight")).intValue());
            graph.add(commEdge);
        }
        return graph;
    }
}
