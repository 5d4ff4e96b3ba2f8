package solrebex.schedule;

import java.util.Iterator;

/**
 * A task graph: a DAG of weighted tasks and weighted communication edges. Tasks are numbered
 * 0..sizeTasks()-1 and are iterated in that order.
 * <p>
 * Virtual edges mark tasks as equivalent to one another; they are no precedence constraints and are
 * ignored by every measure of the graph.
 */
public interface TaskGraph<V extends TaskVertex, E extends CommEdge<V>> {
    String name();

    void setName(String name);

    void add(V task);

    void add(E edge);

    /**
     * Records an equivalence only; it is read back through virtualParents and virtualChildren.
     */
    void addVirtual(E edge);

    int sizeTasks();

    int sizeEdges();

    /**
     * The index runs from 0 to sizeTasks()-1 and matches TaskVertex.index().
     */
    V task(int index);

    Iterable<V> tasks();

    Iterable<V> vertices();

    Iterator<V> tasksIterator();

    Iterable<E> edges();

    Iterator<E> edgesIterator();

    /**
     * BottomLevelPriority counts parents against inDegree, so the two must agree, or some tasks
     * never become ready.
     */
    Iterable<V> parents(V task);

    Iterable<V> children(V task);

    Iterator<V> parentsIterator(V task);

    Iterator<V> childrenIterator(V task);

    /**
     * Counts parents; the count of virtual edges is virtualInDegree.
     */
    int inDegree(V task);

    int outDegree(V task);

    /** @return the edge from 'from' to 'to', or null if there is none */
    E edgeBetween(V from, V to);

    /** @return the tasks in an order in which every task comes after all of its children */
    Iterable<V> inverseTopologicalOrder();

    Iterator<V> virtualParents(V task);

    Iterator<V> virtualChildren(V task);

    int virtualInDegree(V task);

    int virtualOutDegree(V task);

    Iterator<E> allVirtualEdgesIterator();

    /** @return the longest path of computation weights from the task, its own weight included */
    int getBottomLevelComp(V task);

    /** @return the longest path of computation weights to the task, its own weight excluded */
    int getTopLevelComp(V task);

    /** @return the longest path of computation weights in the graph */
    int getCompCriticalPathLength();

    /** @return the longest path of computation weights in the graph */
    int getCriticalPathValue();

    /** @return the longest path from the task, computation and communication weights included */
    int getBottomLevel(V task);

    /** @return the summed weights of all ancestors of the task */
    int getTopLoad(V task);

    /** @return the summed weights of all descendants of the task */
    int getBottomLoad(V task);

    /**
     * The summed weights of all tasks, the denominator of getCCR.
     */
    int getTotalComputationCost();

    /** @return the communication to computation ratio: summed edge weights over summed task weights */
    double getCCR();

    /** @return the number of edges over the largest number of edges a DAG of this size can have */
    double density();

    /**
     * The largest number of children of any one task.
     */
    int getMaxOutDegree();
}
