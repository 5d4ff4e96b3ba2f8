package solrebex.schedule;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import solrebex.schedule.model.Proc;
import solrebex.schedule.model.TargetSystem;

/**
 * A schedule built by placing tasks one at a time on the processors of a homogeneous system.
 */
public class BasicSchedule<V extends TaskVertex, E extends CommEdge<V>, P extends Proc> implements Schedule<V, E, P> {
    private final TaskGraph<V, E> taskGraph;
    private final TargetSystem<P> system;
    private final List<ScheduledTask<V, P>> taskSchedules = new ArrayList<>();

    public BasicSchedule(TaskGraph<V, E> taskGraph, TargetSystem<P> system) {
        this.taskGraph = taskGraph;
        this.system = system;
    }

    @Override
    public TaskGraph<V, E> taskGraph() {
        return taskGraph;
    }

    @Override
    public TargetSystem<P> system() {
        return system;
    }

    @Override
    public List<ScheduledTask<V, P>> taskSchedules() {
        return taskSchedules;
    }

    @Override
    public int scheduleLength() {
        int length = 0;
        for (ScheduledTask<V, P> scheduled : taskSchedules) {
            // The latest finish time; 0 for an empty schedule.
            length = Math.max(length, scheduled.finishTime());
        }
        return length;
    }

    public ScheduledTask<V, P> place(V task, P proc, int startTime) {
        // No check is made that the processor is free or the data is ready; the caller chooses the
        // start time.
        ScheduledTask<V, P> scheduled = new ScheduledTask<>(task, proc, startTime);
        taskSchedules.add(scheduled);
        return scheduled;
    }

    /** @return the tasks placed on the processor, by start time */
    public List<ScheduledTask<V, P>> tasksOn(P proc) {
        List<ScheduledTask<V, P>> onProc = new ArrayList<>();
        for (ScheduledTask<V, P> scheduled : taskSchedules) {
            if (scheduled.processor() == proc) {
                onProc.add(scheduled);
            }
        }
        // List.sort is stable, so tasks with equal start times keep the order in which they were
        // placed.
        onProc.sort(Comparator.comparingInt(ScheduledTask::startTime));
        return onProc;
    }

    /**
     * @return the time at which the data of all parents of the task can be on the processor, each parent's
     *         data taken from its earliest arriving copy; communication costs only between processors
     */
    public int dataReadyTime(V task, P proc) {
        // A task without parents is ready at 0.
        int dataReadyTime = 0;
        for (V parent : taskGraph.parents(task)) {
            // Stays MAX_VALUE while the parent has no placed copy, so the task cannot be ready.
            int arrival = Integer.MAX_VALUE;
            for (ScheduledTask<V, P> copy : taskSchedules) {
                if (copy.task() == parent) {
                    // Copies finishing at 10 on this processor and at 6 elsewhere, with edge
                    // weight 5, give min(10, 6 + 5) = 10.
                    int comm = copy.processor() == proc ? 0 : taskGraph.edgeBetween(parent, task).weight();
                    arrival = Math.min(arrival, copy.finishTime() + comm);
                }
            }
            dataReadyTime = Math.max(dataReadyTime, arrival);
        }
        return dataReadyTime;
    }
}
