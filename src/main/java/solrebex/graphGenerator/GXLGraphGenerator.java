/*
 * Builds a task graph from a GXL XML file. It parses the document, takes the first graph element,
 * and creates one task per node element, using the node's position as its index. It then links the
 * tasks by the edge elements, looking up their endpoints by node id. Weights come from a child
 * attribute element named Weight. Parsing and I/O failures surface as IllegalArgumentException.
 */
package solrebex.graphGenerator;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import solrebex.schedule.BasicCommEdge;
import solrebex.schedule.BasicTaskGraph;
import solrebex.schedule.BasicTaskVertex;
import solrebex.schedule.CommEdge;
import solrebex.schedule.TaskGraph;
import solrebex.schedule.TaskVertex;

/**
 * Reads a task graph from a GXL file: the graph's id is its name, the nodes are the tasks in file order and
 * the edges the communications, each with an int attribute "Weight". Other attributes are ignored.
 */
public class GXLGraphGenerator {

    public static TaskGraph<TaskVertex, CommEdge<TaskVertex>> generate(File file) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Turns off loading of the external DTD named in a DOCTYPE, so a file whose DTD cannot
            // be reached still parses; if the parser does not support this feature it throws
            // ParserConfigurationException, which is caught below.
            factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            Element graphElement = (Element) factory.newDocumentBuilder().parse(file)
                    .getElementsByTagName("graph").item(0);

            NodeList nodes = graphElement.getElementsByTagName("node");
            NodeList edges = graphElement.getElementsByTagName("edge");
            TaskGraph<TaskVertex, CommEdge<TaskVertex>> graph =
                    new BasicTaskGraph<>(graphElement.getAttribute("id"), nodes.getLength());
            Map<String, TaskVertex> tasksById = new HashMap<>();

            for (int i = 0; i < nodes.getLength(); i++) {
                Element node = (Element) nodes.item(i);
                // Index i is the node's position in document order, which matches the order that
                // the task graph's add requires of task indices.
                TaskVertex task = new BasicTaskVertex(node.getAttribute("id"), i);
                task.setWeight(weight(node));
                graph.add(task);
                // With duplicate node ids, the later task replaces the earlier one in this map, so
                // edges attach to it.
                tasksById.put(task.name(), task);
            }
            for (int i = 0; i < edges.getLength(); i++) {
                Element edge = (Element) edges.item(i);
                TaskVertex from = tasksById.get(edge.getAttribute("from"));
                TaskVertex to = tasksById.get(edge.getAttribute("to"));
                CommEdge<TaskVertex> commEdge = new BasicCommEdge<>(from.name() + "-" + to.name(), from, to, true);
                commEdge.setWeight(weight(edge));
                graph.add(commEdge);
            }
            return graph;
        } catch (ParserConfigurationException | SAXException | IOException e) {
            throw new IllegalArgumentException("Could not read task graph " + file + ": " + e.getMessage(), e);
        }
    }

    /** @return the value of the element's "Weight" attribute */
    private static int weight(Element element) {
        // Only direct children are checked. getTextContent joins the text of nested elements, so a
        // value wrapped in an inner int element still parses. A non-numeric value throws
        // NumberFormatException.
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element && ((Element) child).getAttribute("name").equals("Weight")) {
                return Integer.parseInt(child.getTextContent().trim());
            }
        }
        throw new IllegalArgumentException("A " + element.getTagName() + " has no Weight attribute");
    }
}
