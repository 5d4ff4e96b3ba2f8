package solrebex.schedule;

/**
 * A communication edge of a task graph: the data sent from one task to another, and its cost.
 */
public interface CommEdge<V extends TaskVertex> {
    String name();

    /**
     * The task that sends the data; to() is the one that receives it.
     */
    V from();

    V to();

    int weight();

    void setWeight(int weight);
}
