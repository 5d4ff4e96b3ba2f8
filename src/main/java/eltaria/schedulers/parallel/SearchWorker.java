/*
 * Base class for the per-thread search tasks that the parallel schedulers submit with invokeAll:
 * call just runs run, and each worker keeps its own state space and id.
 */
package eltaria.schedulers.parallel;

import java.util.concurrent.Callable;

import eltaria.common.Log;
import eltaria.statespaces.SchedulingStateSpace;

public abstract class SearchWorker implements Callable<Integer> {

    protected final SchedulingStateSpace stateSpace;
    protected final int threadID;
    protected int currentFValue;

    protected SearchWorker(int threadID, SchedulingStateSpace stateSpace) {
        this.stateSpace = stateSpace;
        this.threadID = threadID;
    }

    @Override
    public Integer call() throws Exception {
        return run();
    }

    // make sure threads can throw exceptions when they run
    protected abstract Integer run() throws Exception;

    public Log getLog() {
        return stateSpace.LOG;
    }

    /**
     * Written by the worker thread, read by getBest on another thread.
     */
    public int getCurrentFValue() {return currentFValue; }

    public abstract int currentWorkload();

}
