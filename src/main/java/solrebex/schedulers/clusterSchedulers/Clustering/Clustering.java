/*
 * Contract that maps each task vertex to its cluster and exposes the whole collection of clusters.
 */
package solrebex.schedulers.clusterSchedulers.Clustering;

import java.util.Collection;

import solrebex.schedule.TaskVertex;

public interface Clustering<V extends TaskVertex> {

    public Collection<? extends Cluster<V>> clusters();

    public Cluster<V> cluster(V v);

}
