/*
 * Searches for a lowest-f goal state by running one depth-first branch-and-bound search per
 * thread. schedule first expands states best-first in a sorted set until there are enough seeds
 * for the threads. It deals the seeds out round-robin to the workers' deques, then blocks in
 * invokeAll until every worker returns or one throws. Workers publish goals through a
 * compare-and-set on bestSolution and read it back every SYNC_INTERVAL states to tighten pruning.
 * With work stealing on, an idle worker marks itself in searchFinished and takes single states
 * from another worker's deque.
 */
package eltaria.schedulers.parallel;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;

import eltaria.common.AlgoParameters;
import eltaria.common.Solution;
import eltaria.common.TimeOutException;
import eltaria.schedulers.Scheduler;
import eltaria.schedulers.parallel.workstealing.RandomVictimSelector;
import eltaria.schedulers.parallel.workstealing.VictimSelector;
import eltaria.states.State;
import eltaria.statespaces.SchedulingStateSpace;

public class DFSParallelScheduler extends Scheduler {

    /**
     * Filled in by schedule before any worker starts; stealing workers index it by the victim id
     * returned from the selector.
     */
    private List<DFSSearchWorker> workers;
    /**
     * One flag per thread, true while that worker has no work; every read and write locks on the
     * array itself.
     */
    private boolean[] searchFinished;
    /**
     * Lowest-f goal published by any worker, null until the first goal; replaced only through
     * testAndSetBestSolution.
     */
    private final AtomicReference<State> bestSolution = new AtomicReference<>(null);

    @Override
    public synchronized State getBest() {
        // A published goal wins over any estimate taken from the workers' deques below.
        if (bestSolution.get() != null)
            return bestSolution.get();

        // use heuristic to get approximate best
        State best = null;
        for (DFSSearchWorker sw : workers) {
            // Skips a worker whose last expanded f value is not below the current pick; peek
            // returns the front of the deque, which is the state that worker will poll next.
            if (best != null && sw.getCurrentFValue() >= best.getFValue())
                continue;
            if (!sw.stateDeque.isEmpty())
                best = sw.stateDeque.peek();
        }

        // Reached when every worker deque is empty.
        if (best == null) // no states explored yet
            best = stateSpace.generateInitialState();

        return best;
    }

    /**
     * The loop repeats only when another thread changed bestSolution between get and
     * compareAndSet. Example: the best has f 40 and the candidate has f 38; if another thread
     * installs 37 first, the compareAndSet fails, the retry reads 37 and stops because 38 >= 37.
     */
    private void testAndSetBestSolution(State candidateBest) {
        boolean success = false;
        while (!success) {
            State currentBest = bestSolution.get();
            if (currentBest != null && candidateBest.getFValue() >= currentBest.getFValue())
                break; // candidate not better than current
            success = bestSolution.compareAndSet(currentBest, candidateBest);
        }
    }

    // represents a worker thread that conducts DFS search in a StateSpace
    private class DFSSearchWorker extends SearchWorker {

        /**
         * Number of processed states between reads of the global best in run.
         */
        public final static int SYNC_INTERVAL = 100000;

        /**
         * Used as a stack: push and pollFirst both work on the front, which gives depth-first
         * order, while thieves take the oldest states from the back.
         */
        private final Deque<State> stateDeque;
        private final VictimSelector victimSelector;

        private DFSSearchWorker(int threadId, VictimSelector victimSelector) {
            // Each worker expands states on the object returned by stateSpace.copy(); its log,
            // read through getLog, is merged into LOG after the search.
            super(threadId, DFSParallelScheduler.this.stateSpace.copy());
            this.victimSelector = victimSelector;
            // With stealing, other threads call pollLast on this deque while the owner pushes and
            // polls, so a concurrent deque is used.
            if (parameters.workStealing)
                stateDeque = new ConcurrentLinkedDeque<>();
            else
                stateDeque = new ArrayDeque<>(); // faster if not used for work stealing
        }

        @Override
        public int currentWorkload() {
            // ConcurrentLinkedDeque.size() walks the whole deque, so this is not constant time
            // when work stealing is on.
            return stateDeque.size();
        }

        public void addToQueue(State state) {
            stateDeque.push(state);
        }

        private void addAllToQueue(Collection<State> children) {
            for (State c : children)
                stateDeque.push(c);
        }

        /**
         * Runs on the thief's thread; it returns fewer than numToSteal states, possibly none, if
         * the deque runs dry.
         */
        public List<State> stealFromQueue(int numToSteal) {
            List<State> stolen = new ArrayList<>(numToSteal);
            for (int i=0; i < numToSteal; i++) {
                State s = stateDeque.pollLast();
                if (s == null) // out of states to steal
                    break;
                stolen.add(s);
            }

            return stolen;
        }

        // called by each working thread when it runs out of work or gets work again
        private void setWorkerFinished(int threadId, boolean finished) {
            synchronized (searchFinished) {
                searchFinished[threadId] = finished;
            }
        }

        // return true if all threads out of work
        private boolean allFinished() {
            boolean allFinished = true;
            synchronized (searchFinished) {
                for (boolean f : searchFinished) {
                    if (!f) {
                        allFinished = false;
                        break;
                    }
                }
                return allFinished;
            }
        }

        // use the chosen VictimSelector to select a victim to steal from
        private int selectVictim() {
            // A negative result means no victim was chosen, and run loops to try again.
            return victimSelector.selectVictim(threadID, searchFinished, workers);
        }

        @Override
        public Integer run() throws Exception {

            long start = System.currentTimeMillis();
            boolean prevOutOfWork = false; // previous state of out of work
            int stateCounter = 0; // used to check if bestSeen needs update from global memory
            // Children whose f is not below this bound are dropped; it starts at the state space's
            // upper bound.
            int bestSeen = stateSpace.getUpperBound(); // best value known to this worker

            // Each worker measures the timeout from its own start.
            while (System.currentTimeMillis() - start < parameters.timeout) {
                boolean outOfWork = false;

                // Takes the most recently pushed state.
                State current = stateDeque.pollFirst();
                if (current == null) // no states to consider
                    outOfWork = true;

                // check for a new best from globalMemory
                if (stateCounter == SYNC_INTERVAL) {
                    // Only lowers the local bound; a goal this worker finds sets bestSeen directly
                    // in the goal branch.
                    if (bestSolution.get() != null) {
                        int currentGlobalBest =  bestSolution.get().getFValue();
                        if (currentGlobalBest < bestSeen)
                            bestSeen = currentGlobalBest;
                    }
                    stateCounter = 0;
                }

                // Without work stealing, an empty deque ends this worker at once, even while
                // others still have states.
                if (outOfWork) {
                    if (parameters.workStealing) {
                        // The flag is set once per idle spell, not on every failed steal attempt.
                        if (!prevOutOfWork) { // just run out of work
                            setWorkerFinished(threadID, true);
                            prevOutOfWork = true;
                        }
                        // While any worker still has work, the idle worker keeps trying to steal;
                        // continue skips the expansion and returns to the timeout check.
                        if (!allFinished()) { // try and get some work
                            stateDeque.clear(); // necessary to make sure it exits eventually
                            int victim = selectVictim();
                            if (victim >= 0) {
                                final int numToSteal = 1; // number of states to steal per attempt
                                List<State> stolenStates = workers.get(victim).stealFromQueue(numToSteal);
                                addAllToQueue(stolenStates);
                                if (parameters.logStealing)
                                    getLog().incTimesWorkStolen((int)(System.currentTimeMillis()-start), 0);
                            }
                            continue;
                        }
                    }
                    return 0; // all threads finished, return
                }
                else if (prevOutOfWork) {
                    // Work arrived after an idle spell, so the flag is cleared and others do not
                    // conclude that the search is over.
                    setWorkerFinished(threadID, false);
                    prevOutOfWork = false;
                }

                // Published for getBest, which compares it across workers.
                currentFValue = current.getFValue();

                if (stateSpace.isGoal(current)) {
                    testAndSetBestSolution(current);
                    // From now on, children must have a lower f than this goal to be kept.
                    bestSeen = current.getFValue();
                } else {
                    List<State> children = stateSpace.expandState(current);

                    // Expansion can be partial, so the parent goes back on first; the children
                    // pushed after it are explored before its remaining children are generated.
                    if (!current.isFullyExpanded()) // keep if not fully expanded
                        stateDeque.push(current);

                    for (State c : children) {
                        // With bestSeen 50, a child with f 50 is dropped and one with f 49 is
                        // kept.
                        if (c.getFValue() < bestSeen) {
                            stateDeque.push(c);
                        }
                    }
                }
                // Idle iterations return or continue before this point, so only processed states
                // are counted.
                stateCounter++;
            }
            // Reached only when this worker's time budget runs out.
            throw new TimeOutException();
        }

    }

    @Override
    public Solution schedule(SchedulingStateSpace stateSpace, AlgoParameters parameters)
            throws TimeOutException {

        // Workers and getBest read these fields, so they are set before any worker is created.
        this.parameters = parameters;
        this.stateSpace = stateSpace;
        this.LOG = stateSpace.LOG;
        workers = new ArrayList<>(parameters.numThreads);
        searchFinished = new boolean[parameters.numThreads];

        State initialState = stateSpace.generateInitialState();

        // use best-first search to get enough states to start each worker
        TreeSet<State> openList = new TreeSet<>(new Comparator<State>() {
            @Override
            public int compare(State state0, State state1) {
                // Lower f comes first; at equal f the deeper state comes first, and
                // State.compareTo breaks remaining ties. The TreeSet treats a zero result as a
                // duplicate and does not add the state. Example: f 10 at depth 3 against f 10 at
                // depth 5 returns 5 - 3 = 2, so the depth 5 state sorts first.
                if (state0.getFValue() != state1.getFValue())
                    return state0.getFValue() - state1.getFValue(); // smallest first
                if (state0.getDepth() != state1.getDepth()) // inverse depth order: deepest first if equal
                    return  state1.getDepth() - state0.getDepth();
                return state0.compareTo(state1);
            }
        });
        openList.add(initialState);
        // Stops once there is one seed per thread or nothing is left; the head stays in the set
        // and is expanded again until it is fully expanded.
        while (!openList.isEmpty() && openList.size() < parameters.numThreads) {
            State current = openList.first();
            // A goal at the head is returned without starting any thread.
            if (stateSpace.isGoal(current)) {
                goal = current;
                return goal.getSolution();
            }

            List<State> children = stateSpace.expandState(current);
            for (State c : children)
                openList.add(c);

            if (current.isFullyExpanded())
                openList.remove(current);
        }

        // invoke workers to do search in parallel
        ExecutorService es = Executors.newFixedThreadPool(parameters.numThreads);
        for (int i=0; i<parameters.numThreads; i++) {
            workers.add(new DFSSearchWorker(i, new RandomVictimSelector())); // set victim selector here
        }

        // give workers some states to start off with
        int numStartingStates = openList.size();
        for (int i=0; i < numStartingStates; i++) {
            // Round-robin: with 4 threads and 6 seeds, workers 0 and 1 get two states each and
            // workers 2 and 3 get one each.
            workers.get(i % parameters.numThreads).addToQueue(openList.pollFirst());
        }

        List<Future<Integer>> results = null;
        try {
            // Blocks until every worker's call has returned or thrown.
            results = es.invokeAll(workers);
        } catch (InterruptedException e) {
            es.shutdownNow();
            Thread.currentThread().interrupt();
            throw new RuntimeException("Interrupted while waiting for the search workers", e);
        }

        for (Future<Integer> r : results) {
            try {
                // Prints each worker's return value, 0 for a normal finish.
                System.out.println(r.get());
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                // A worker timeout surfaces here and its TimeOutException is rethrown to the
                // caller; other failures are wrapped.
                es.shutdownNow();
                if (e.getCause() instanceof TimeOutException) {
                    throw (TimeOutException)e.getCause();
                }
                else
                    throw new RuntimeException("A search worker failed", e.getCause());
            }
        }
        es.shutdown();

        for (SearchWorker sw : workers)
            LOG.combine(sw.getLog());
        // When no worker published a goal, the state space's list schedule is returned instead.
        goal = bestSolution.get();
        if (goal == null)
            return stateSpace.getListSchedule();
        else
            return goal.getSolution();
    }

    @Override
    public void clearMemory() {
    }

}
