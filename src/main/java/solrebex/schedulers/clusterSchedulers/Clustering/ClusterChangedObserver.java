/*
 * Package-private callback that is invoked to report that a cluster has changed.
 */
package solrebex.schedulers.clusterSchedulers.Clustering;

interface ClusterChangedObserver {
    public void notifyClusterChanged();
}
