/*
 * Contract for components that take an existing clustering and a task graph and return a
 * clustering, given a number of processors.
 */
package solrebex.schedulers.clusterSchedulers.ClusterMergers;

import solrebex.schedule.TaskGraph;
import solrebex.schedule.TaskVertex;
import solrebex.schedulers.SchedulerComponent;
import solrebex.schedulers.clusterSchedulers.Clustering.Clustering;

public interface ClusterMerger<V extends TaskVertex> extends SchedulerComponent {
    public Clustering<V> merge(Clustering<V> clustering, TaskGraph<V,?> taskGraph, int numProcessors);
}
