package solrebex.schedule;

import java.util.Collection;

import solrebex.schedule.model.Proc;
import solrebex.schedule.model.TargetSystem;

/**
 * A schedule of a task graph on a target system.
 */
public interface Schedule<V extends TaskVertex, E extends CommEdge<V>, P extends Proc> {
    TaskGraph<V, E> taskGraph();

    TargetSystem<P> system();

    /**
     * Can hold several copies of one task when duplication is allowed.
     */
    Collection<ScheduledTask<V, P>> taskSchedules();

    int scheduleLength();
}
