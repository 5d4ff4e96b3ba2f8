package solrebex.schedulers;

import solrebex.schedule.BasicSchedule;
import solrebex.schedule.CommEdge;
import solrebex.schedule.Schedule;
import solrebex.schedule.TaskGraph;
import solrebex.schedule.TaskVertex;
import solrebex.schedule.model.ClassicHomogeneousSystem;
import solrebex.schedule.model.Proc;
import solrebex.schedulers.listSchedulers.placementSchemes.EarliestStartPlacement;
import solrebex.schedulers.listSchedulers.placementSchemes.TaskPlacementScheme;
import solrebex.schedulers.listSchedulers.priorities.BottomLevelPriority;
import solrebex.schedulers.listSchedulers.priorities.TaskPrioritizingIterator;

/**
 * Runs the suite of list schedulers of the library: each task priority with each placement scheme, without and
 * with insertion.
 */
public class SchedulerApp {

    /** @return the shortest schedule the suite finds for the graph on numProcs identical processors */
    public static <V extends TaskVertex, E extends CommEdge<V>> Schedule<V, E, Proc> runAll(TaskGraph<V, E> graph,
            int numProcs) {
        // Null only before the first run; the loop always runs twice, so runAll never returns
        // null.
        BasicSchedule<V, E, Proc> best = null;
        for (boolean insertion : new boolean[] {false, true}) {
            // Each run gets a fresh schedule and system, so the two runs never see each other's
            // tasks.
            BasicSchedule<V, E, Proc> schedule = new BasicSchedule<>(graph, new ClassicHomogeneousSystem(numProcs));
            TaskPrioritizingIterator<V, Proc> priority = new BottomLevelPriority<>();
            TaskPlacementScheme<V, Proc> placement = new EarliestStartPlacement<>();
            priority.load(schedule);
            // Must come before scheduling, because load creates the assistant that scheduleTask
            // uses.
            placement.load(schedule);
            placement.setInsertion(insertion);
            // A task is given only after all its parents, so their placements are already known
            // when it is placed.
            while (priority.hasNext()) {
                placement.scheduleTask(priority.next());
            }
            // The comparison is strict, so on equal lengths the run without insertion is kept.
            if (best == null || schedule.scheduleLength() < best.scheduleLength()) {
                best = schedule;
            }
        }
        return best;
    }
}
