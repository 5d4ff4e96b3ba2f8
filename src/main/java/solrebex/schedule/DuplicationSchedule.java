package solrebex.schedule;

import solrebex.schedule.model.Proc;
import solrebex.schedule.model.TargetSystem;

/**
 * A schedule in which a task may stand on several processors.
 */
public class DuplicationSchedule<V extends TaskVertex, E extends CommEdge<V>, P extends Proc> extends BasicSchedule<V, E, P> {

    public DuplicationSchedule(TaskGraph<V, E> taskGraph, TargetSystem<P> system) {
        super(taskGraph, system);
    }

    /**
     * Throws an IllegalStateException unless every task stands at least once, every copy starts after the data
     * of all its parents is on its processor, and no two copies overlap on a processor.
     */
    public void checkValidity() {
        // Indexed by task index, so every index must lie in 0..sizeTasks()-1.
        boolean[] placed = new boolean[taskGraph().sizeTasks()];
        for (ScheduledTask<V, P> scheduled : taskSchedules()) {
            placed[scheduled.task().index()] = true;
            // The data ready time is taken for this copy's own processor, so each copy of a task
            // is checked on its own.
            if (scheduled.startTime() < dataReadyTime(scheduled.task(), scheduled.processor())) {
                throw new IllegalStateException("Task " + scheduled.task().name() + " on processor "
                        + scheduled.processor().id() + " starts before the data of its parents is ready");
            }
            // The intervals are half-open, so copies that meet end to start, such as [0,4) and
            // [4,7), do not overlap.
            for (ScheduledTask<V, P> other : tasksOn(scheduled.processor())) {
                // Compared by identity, so only the copy itself is skipped and not another copy of
                // the same task.
                if (other != scheduled && other.startTime() < scheduled.finishTime()
                        && scheduled.startTime() < other.finishTime()) {
                    throw new IllegalStateException("Tasks " + scheduled.task().name() + " and "
                            + other.task().name() + " overlap on processor " + scheduled.processor().id());
                }
            }
        }
        // Checked only after every copy is seen, since any one copy on any processor is enough.
        for (V task : taskGraph().tasks()) {
            if (!placed[task.index()]) {
                throw new IllegalStateException("Task " + task.name() + " is not scheduled");
            }
        }
    }
}
