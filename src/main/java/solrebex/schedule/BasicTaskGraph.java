/*
 * Stores a directed task graph as per-task lists indexed by task index: outgoing edges, parents
 * and children. A separate set of virtual edges feeds only the virtual accessors. Structural
 * changes through add clear a cached Measures object, and the next measure query rebuilds every
 * level, load, critical path and cost total in one go from a topological order. Tasks must be
 * added in index order and before any edge that touches them, because every list lookup uses
 * task.index().
 */
package solrebex.schedule;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;

/**
 * Task graph held in adjacency lists. Tasks are added in the order of their indices. The measures of the
 * graph (levels, loads, critical path, costs) are computed together when first asked for after a change,
 * as they are read in the hot loops of the searches.
 */
public class BasicTaskGraph<V extends TaskVertex, E extends CommEdge<V>> implements TaskGraph<V, E> {
    private String name;
    private final List<V> tasks;
    private final List<E> edges = new ArrayList<>();
    private final List<E> virtualEdges = new ArrayList<>();
    private final List<List<E>> outEdges;
    private final List<List<V>> parents;
    private final List<List<V>> children;
    private final List<List<V>> virtualParents;
    private final List<List<V>> virtualChildren;
    /**
     * Null means the measures are stale; the field is volatile so that a Measures built by one
     * thread is seen fully constructed by others.
     */
    private volatile Measures measures;

    public BasicTaskGraph(String name, int sizeHint) {
        this.name = name;
        tasks = new ArrayList<>(sizeHint);
        outEdges = new ArrayList<>(sizeHint);
        parents = new ArrayList<>(sizeHint);
        children = new ArrayList<>(sizeHint);
        virtualParents = new ArrayList<>(sizeHint);
        virtualChildren = new ArrayList<>(sizeHint);
    }

    @Override
    public String name() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    /** Adds a task; its index must be the number of tasks added before it. */
    @Override
    public void add(V task) {
        // The five per-task lists grow together, so position k in each belongs to the task with
        // index k.
        tasks.add(task);
        outEdges.add(new ArrayList<>());
        parents.add(new ArrayList<>());
        children.add(new ArrayList<>());
        virtualParents.add(new ArrayList<>());
        virtualChildren.add(new ArrayList<>());
        // Any new task changes levels and totals, so the cached measures are dropped.
        measures = null;
    }

    @Override
    public void add(E edge) {
        edges.add(edge);
        // Looking up lists by index throws IndexOutOfBoundsException if an endpoint task has not
        // been added yet.
        outEdges.get(edge.from().index()).add(edge);
        parents.get(edge.to().index()).add(edge.from());
        children.get(edge.from().index()).add(edge.to());
        measures = null;
    }

    /**
     * Virtual edges do not clear the measures, because Measures reads only the real parent, child
     * and outgoing-edge lists.
     */
    @Override
    public void addVirtual(E edge) {
        virtualEdges.add(edge);
        virtualParents.get(edge.to().index()).add(edge.from());
        virtualChildren.get(edge.from().index()).add(edge.to());
    }

    @Override
    public int sizeTasks() {
        return tasks.size();
    }

    @Override
    public int sizeEdges() {
        return edges.size();
    }

    @Override
    public V task(int index) {
        return tasks.get(index);
    }

    @Override
    public Iterable<V> tasks() {
        return tasks;
    }

    @Override
    public Iterable<V> vertices() {
        return tasks;
    }

    @Override
    public Iterator<V> tasksIterator() {
        return tasks.iterator();
    }

    @Override
    public Iterable<E> edges() {
        return edges;
    }

    @Override
    public Iterator<E> edgesIterator() {
        return edges.iterator();
    }

    @Override
    public Iterable<V> parents(V task) {
        return parents.get(task.index());
    }

    @Override
    public Iterable<V> children(V task) {
        return children.get(task.index());
    }

    @Override
    public Iterator<V> parentsIterator(V task) {
        return parents.get(task.index()).iterator();
    }

    @Override
    public Iterator<V> childrenIterator(V task) {
        return children.get(task.index()).iterator();
    }

    @Override
    public int inDegree(V task) {
        return parents.get(task.index()).size();
    }

    @Override
    public int outDegree(V task) {
        return children.get(task.index()).size();
    }

    @Override
    public E edgeBetween(V from, V to) {
        // Scans the source's outgoing edges in order and returns the first match, so with parallel
        // edges the earliest added wins; it returns null when there is no edge.
        for (E edge : outEdges.get(from.index())) {
            if (edge.to() == to) {
                return edge;
            }
        }
        return null;
    }

    @Override
    public Iterable<V> inverseTopologicalOrder() {
        return measures().inverseTopologicalOrder;
    }

    @Override
    public Iterator<V> virtualParents(V task) {
        return virtualParents.get(task.index()).iterator();
    }

    @Override
    public Iterator<V> virtualChildren(V task) {
        return virtualChildren.get(task.index()).iterator();
    }

    @Override
    public int virtualInDegree(V task) {
        return virtualParents.get(task.index()).size();
    }

    @Override
    public int virtualOutDegree(V task) {
        return virtualChildren.get(task.index()).size();
    }

    @Override
    public Iterator<E> allVirtualEdgesIterator() {
        return virtualEdges.iterator();
    }

    @Override
    public int getBottomLevelComp(V task) {
        return measures().bottomLevelComp[task.index()];
    }

    @Override
    public int getTopLevelComp(V task) {
        return measures().topLevelComp[task.index()];
    }

    @Override
    public int getCompCriticalPathLength() {
        return measures().criticalPath;
    }

    /**
     * Returns the same value as getCompCriticalPathLength: the longest path counted in computation
     * weights only.
     */
    @Override
    public int getCriticalPathValue() {
        return measures().criticalPath;
    }

    @Override
    public int getBottomLevel(V task) {
        return measures().bottomLevel[task.index()];
    }

    @Override
    public int getTopLoad(V task) {
        return measures().topLoad[task.index()];
    }

    @Override
    public int getBottomLoad(V task) {
        return measures().bottomLoad[task.index()];
    }

    @Override
    public int getTotalComputationCost() {
        return measures().totalComputation;
    }

    @Override
    public double getCCR() {
        // Ratio of total edge weight to total task weight; with zero computation, the double
        // division gives infinity or NaN instead of throwing.
        return (double) measures().totalCommunication / measures().totalComputation;
    }

    @Override
    public double density() {
        int n = tasks.size();
        // Divides the edge count by the n(n-1)/2 possible pairs; for example, 3 tasks with 2 edges
        // give 2/3. With fewer than two tasks there are no pairs, so 0 is returned.
        return n < 2 ? 0 : edges.size() / (n * (n - 1) / 2.0);
    }

    @Override
    public int getMaxOutDegree() {
        int max = 0;
        for (List<V> taskChildren : children) {
            max = Math.max(max, taskChildren.size());
        }
        return max;
    }

    private Measures measures() {
        // The field is read once into a local, so a concurrent reset cannot make this call return
        // null. Two threads may both build a Measures, but either result is a complete object.
        Measures current = measures;
        if (current == null) {
            current = new Measures();
            measures = current;
        }
        return current;
    }

    /** All measures of the graph as it is now, computed in one pass each way along a topological order. */
    private final class Measures {
        final List<V> inverseTopologicalOrder;
        final int[] topLevelComp, bottomLevelComp, bottomLevel, topLoad, bottomLoad;
        int criticalPath, totalComputation, totalCommunication;

        Measures() {
            int n = tasks.size();
            topLevelComp = new int[n];
            bottomLevelComp = new int[n];
            bottomLevel = new int[n];
            topLoad = new int[n];
            bottomLoad = new int[n];

            // Kahn's algorithm: count the unprocessed parents of each task, start from tasks that
            // have none, and release a child when its last parent is taken, so every task follows
            // all its parents.
            int[] unorderedParents = new int[n];
            Deque<V> ready = new ArrayDeque<>();
            for (V task : tasks) {
                unorderedParents[task.index()] = inDegree(task);
                if (unorderedParents[task.index()] == 0) {
                    ready.add(task);
                }
            }
            List<V> topologicalOrder = new ArrayList<>(n);
            while (!ready.isEmpty()) {
                V task = ready.poll();
                topologicalOrder.add(task);
                for (V child : children(task)) {
                    if (--unorderedParents[child.index()] == 0) {
                        ready.add(child);
                    }
                }
            }

            BitSet[] ancestors = new BitSet[n];
            // Forward pass: parents come earlier in the order, so their top levels and ancestor
            // sets are final when read. topLevelComp excludes the task's own weight; for example,
            // a(2)->b(3) gives b a top level of 2.
            for (V task : topologicalOrder) {
                int i = task.index();
                ancestors[i] = new BitSet(n);
                for (V parent : parents(task)) {
                    topLevelComp[i] = Math.max(topLevelComp[i], topLevelComp[parent.index()] + parent.weight());
                    // Ancestor sets are unions rather than sums, so a task reached by several
                    // paths counts once: in a diamond a->b, a->c, b->d, c->d, d's top load is
                    // w(a)+w(b)+w(c).
                    ancestors[i].or(ancestors[parent.index()]);
                    ancestors[i].set(parent.index());
                }
                topLoad[i] = weightOf(ancestors[i]);
                totalComputation += task.weight();
            }

            BitSet[] descendants = new BitSet[n];
            // Backward pass over the order, so children are finished before their parents read
            // them.
            for (int k = topologicalOrder.size() - 1; k >= 0; k--) {
                V task = topologicalOrder.get(k);
                int i = task.index();
                descendants[i] = new BitSet(n);
                for (E edge : outEdges.get(i)) {
                    int child = edge.to().index();
                    bottomLevelComp[i] = Math.max(bottomLevelComp[i], bottomLevelComp[child]);
                    // bottomLevel adds edge weights while bottomLevelComp does not. For a(2)->b(3)
                    // with edge weight 4, a's levels are 2+4+3=9 and 2+3=5, and the critical path
                    // is 5.
                    bottomLevel[i] = Math.max(bottomLevel[i], edge.weight() + bottomLevel[child]);
                    descendants[i].or(descendants[child]);
                    descendants[i].set(child);
                    // Each edge is visited once, from its source, so the sum counts it once.
                    totalCommunication += edge.weight();
                }
                bottomLevelComp[i] += task.weight();
                bottomLevel[i] += task.weight();
                // bottomLoad excludes the task itself, like topLoad.
                bottomLoad[i] = weightOf(descendants[i]);
                criticalPath = Math.max(criticalPath, bottomLevelComp[i]);
            }

            // Reversing the forward order puts sinks before sources for inverseTopologicalOrder,
            // which is exposed read-only.
            Collections.reverse(topologicalOrder);
            inverseTopologicalOrder = Collections.unmodifiableList(topologicalOrder);
        }

        private int weightOf(BitSet taskSet) {
            int weight = 0;
            for (int i = taskSet.nextSetBit(0); i >= 0; i = taskSet.nextSetBit(i + 1)) {
                weight += tasks.get(i).weight();
            }
            return weight;
        }
    }
}
