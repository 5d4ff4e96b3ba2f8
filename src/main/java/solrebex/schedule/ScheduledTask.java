package solrebex.schedule;

import solrebex.schedule.model.Proc;

/**
 * One copy of a task in a schedule: the processor it runs on and its start time.
 */
public class ScheduledTask<V extends TaskVertex, P extends Proc> {
    private final V task;
    private final P processor;
    private final int startTime;

    public ScheduledTask(V task, P processor, int startTime) {
        this.task = task;
        this.processor = processor;
        this.startTime = startTime;
    }

    public V task() {
        return task;
    }

    public P processor() {
        return processor;
    }

    public int startTime() {
        return startTime;
    }

    /**
     * Derived from the task's current weight, so changing the weight after placement moves the
     * finish. For example, start 4 with weight 3 finishes at 7.
     */
    public int finishTime() {
        return startTime + task.weight();
    }
}
