package solrebex.schedule;

import solrebex.schedule.model.Proc;

/**
 * Places tasks on the processors of a schedule at their earliest start.
 */
public class ScheduleAssistant<V extends TaskVertex, P extends Proc> {
    private final BasicSchedule<V, ?, P> schedule;

    public ScheduleAssistant(BasicSchedule<V, ?, P> schedule) {
        this.schedule = schedule;
    }

    /**
     * @param insertion whether the task may start in an idle gap between the tasks already on the processor;
     *                  if not, it starts after the last of them
     * @return the earliest start of the task on the processor
     */
    public int earliestStart(V task, P proc, boolean insertion) {
        // No copy may start before its parents' data has reached this processor.
        int start = schedule.dataReadyTime(task, proc);
        for (ScheduledTask<V, P> placed : schedule.tasksOn(proc)) {
            // Without insertion, every placed task pushes the start past its finish. With
            // insertion, a task pushes it only when the new task would not end before that task
            // starts. For example, with start 2, weight 3 and a task placed at [6,9), 2 + 3 = 5 <=
            // 6, so the new task stays at 2.
            if (!insertion || start + task.weight() > placed.startTime()) {
                start = Math.max(start, placed.finishTime());
            }
        }
        return start;
    }

    /**
     * Places the task at the start found above and returns the new copy.
     */
    public ScheduledTask<V, P> appendTaskOnProc(V task, P proc, boolean insertion) {
        return schedule.place(task, proc, earliestStart(task, proc, insertion));
    }
}
