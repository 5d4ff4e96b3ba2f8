/*
 * Contract for components that build a clustering of task vertices from a task graph, and also
 * expose a description and a code.
 */
package solrebex.schedulers.clusterSchedulers.Clusterers;

import solrebex.schedule.TaskGraph;
import solrebex.schedule.TaskVertex;
import solrebex.schedulers.SchedulerComponent;
import solrebex.schedulers.clusterSchedulers.Clustering.Clustering;

public interface Clusterer<V extends TaskVertex> extends SchedulerComponent {
    public Clustering<V> cluster(TaskGraph<V,?> taskGraph);
}
