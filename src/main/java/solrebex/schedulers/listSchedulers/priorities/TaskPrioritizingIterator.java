/*
 * Iterates over task vertices for a list scheduler. A schedule is passed in through load, and
 * isDynamic returns a boolean flag.
 */
package solrebex.schedulers.listSchedulers.priorities;

import java.util.Iterator;

import solrebex.schedule.Schedule;
import solrebex.schedule.TaskVertex;
import solrebex.schedule.model.Proc;
import solrebex.schedulers.SchedulerComponent;

public interface TaskPrioritizingIterator<V extends TaskVertex,P extends Proc> extends Iterator<V>, SchedulerComponent {
    public boolean isDynamic();

    public void load(Schedule<V,?,P> schedule);
}
