/*
 * A greedy placement step for list scheduling: each call asks the schedule assistant for the
 * task's earliest start on every processor of the loaded schedule and places the task at the
 * smallest one. load must come before scheduleTask, and setInsertion decides whether those starts
 * may fall into idle gaps.
 */
package solrebex.schedulers.listSchedulers.placementSchemes;

import solrebex.schedule.BasicSchedule;
import solrebex.schedule.ScheduleAssistant;
import solrebex.schedule.TaskVertex;
import solrebex.schedule.model.Proc;

/**
 * Places each task on the processor where it can start the earliest (the lowest processor on a tie).
 */
public class EarliestStartPlacement<V extends TaskVertex, P extends Proc> implements TaskPlacementScheme<V, P> {
    private BasicSchedule<V, ?, P> schedule;
    private ScheduleAssistant<V, P> assistant;
    /**
     * Stays false unless setInsertion is called, so tasks go after the last task on each processor
     * by default.
     */
    private boolean insertion;

    @Override
    public void load(BasicSchedule<V, ?, P> schedule) {
        this.schedule = schedule;
        // The assistant wraps this same schedule, so each placement is seen by the next
        // earliestStart query.
        this.assistant = new ScheduleAssistant<>(schedule);
    }

    @Override
    public void setInsertion(boolean insertion) {
        this.insertion = insertion;
    }

    @Override
    public void scheduleTask(V task) {
        P bestProc = null;
        // MAX_VALUE lets the first processor always win; the strict < keeps the earlier processor
        // on ties, e.g. starts 5, 3, 3 choose the second processor.
        int bestStart = Integer.MAX_VALUE;
        for (P proc : schedule.system().processors()) {
            int start = assistant.earliestStart(task, proc, insertion);
            if (start < bestStart) {
                bestProc = proc;
                bestStart = start;
            }
        }
        schedule.place(task, bestProc, bestStart);
    }

    @Override
    public String description() {
        return "earliest start time";
    }

    @Override
    public String code() {
        return "EST";
    }
}
