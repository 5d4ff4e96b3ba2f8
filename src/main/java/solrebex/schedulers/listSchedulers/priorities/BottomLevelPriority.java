/*
 * Hands out tasks in a precedence-respecting order: load seeds the ready list with the tasks that
 * have no parents, and each next() takes the ready task with the highest bottom level and releases
 * children whose last parent has just been given. The ready list and parent counters are shared
 * between load and next, so load must be called first.
 */
package solrebex.schedulers.listSchedulers.priorities;

import java.util.ArrayList;
import java.util.List;

import solrebex.schedule.Schedule;
import solrebex.schedule.TaskGraph;
import solrebex.schedule.TaskVertex;
import solrebex.schedule.model.Proc;

/**
 * Gives the tasks whose parents have all been given, highest bottom level (with communication) first.
 */
public class BottomLevelPriority<V extends TaskVertex, P extends Proc> implements TaskPrioritizingIterator<V, P> {
    private TaskGraph<V, ?> graph;
    /**
     * Per task index, how many of its parents have not yet been handed out.
     */
    private int[] parentsLeft;
    private final List<V> ready = new ArrayList<>();

    @Override
    public void load(Schedule<V, ?, P> schedule) {
        graph = schedule.taskGraph();
        parentsLeft = new int[graph.sizeTasks()];
        // Cleared so that loading a second schedule does not keep ready tasks of the first.
        ready.clear();
        for (V task : graph.tasks()) {
            parentsLeft[task.index()] = graph.inDegree(task);
            if (parentsLeft[task.index()] == 0) {
                ready.add(task);
            }
        }
    }

    @Override
    public boolean hasNext() {
        return !ready.isEmpty();
    }

    @Override
    public V next() {
        V best = ready.get(0);
        // A linear scan over the ready list each call; the strict > keeps the earlier-added task
        // when bottom levels tie.
        for (V task : ready) {
            if (graph.getBottomLevel(task) > graph.getBottomLevel(best)) {
                best = task;
            }
        }
        ready.remove(best);
        for (V child : graph.children(best)) {
            // A child becomes ready only when its last parent is given, e.g. with two parents its
            // counter goes 2, 1, 0 and it is added on the second decrement.
            if (--parentsLeft[child.index()] == 0) {
                ready.add(child);
            }
        }
        return best;
    }

    @Override
    public boolean isDynamic() {
        return false;
    }

    @Override
    public String description() {
        return "bottom level, highest first";
    }

    @Override
    public String code() {
        return "BL";
    }
}
