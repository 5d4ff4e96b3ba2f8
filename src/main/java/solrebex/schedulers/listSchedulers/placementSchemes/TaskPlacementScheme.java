/*
 * Contract for placing tasks on processors: a schedule is passed in through load, insertion can be
 * switched on or off, and scheduleTask places one task at a time.
 */
package solrebex.schedulers.listSchedulers.placementSchemes;

import solrebex.schedule.BasicSchedule;
import solrebex.schedule.TaskVertex;
import solrebex.schedule.model.Proc;
import solrebex.schedulers.SchedulerComponent;

public interface TaskPlacementScheme<V extends TaskVertex,P extends Proc> extends SchedulerComponent {
    public void load(BasicSchedule<V,?,P> schedule);

    public void setInsertion(boolean insertion);

    public void scheduleTask(V task);
}
