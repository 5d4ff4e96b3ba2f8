package solrebex.schedule;

/**
 * A task of a task graph: its computation weight and its index in the graph.
 */
public interface TaskVertex {
    String name();

    /**
     * The position in the graph, 0..sizeTasks()-1; per-task arrays are indexed by it.
     */
    int index();

    int weight();

    void setWeight(int weight);
}
