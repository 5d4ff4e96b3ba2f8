package solrebex.schedulers.clusterSchedulers.Clustering;

import solrebex.schedule.TaskVertex;

/**
 * A cluster of tasks of a clustering: tasks that are to run on the same processor.
 */
public interface Cluster<V extends TaskVertex> {
}
