package eltaria.schedulers.parallel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicReference;

import eltaria.common.AlgoParameters;
import eltaria.common.Solution;
import eltaria.common.TimeOutException;
import eltaria.schedulers.Scheduler;
import eltaria.schedulers.parallel.workstealing.NearestVictimSelector;
import eltaria.schedulers.parallel.workstealing.VictimSelector;
import eltaria.states.State;
import eltaria.statespaces.SchedulingStateSpace;

/**
 * Parallel best-first search. Each worker has its own priority queue, with an optional closed list
 * shared by all workers.
 */
public class MultiQueueParallelScheduler extends Scheduler {

    private List<MultiQueueSearchWorker> workers;
    private boolean[] searchFinished;
    private Set<State> globalClosedList;
    private final AtomicReference<State> bestSolution = new AtomicReference<>(null);

    @Override
    public synchronized State getBest() {
        if (bestSolution.get() != null)
            return bestSolution.get();

        // use heuristic to get approximate best
        State best = null;
        for (MultiQueueSearchWorker sw : workers) {
            if (best != null && sw.getCurrentFValue() >= best.getFValue())
                continue;
            // use the best value of each of workers open lists
            if (!sw.openList.isEmpty())
                best = sw.openList.peek(); // look at head of priority queue
        }

        if (best == null) // no states explored yet
            best = stateSpace.generateInitialState();

        return best;
    }

    private void testAndSetBestSolution(State candidateBest) {
        boolean success = false;
        while (!success) {
            State currentBest = bestSolution.get();
            if (currentBest != null && candidateBest.getFValue() >= currentBest.getFValue())
                break; // candidate not better than current
            success = bestSolution.compareAndSet(currentBest, candidateBest);
        }
    }

    /**
     * Precondition: bestSolution is non-null. The caller checks it first.
     */
    private int getBestSolutionValue() { return bestSolution.get().getFValue(); }


    // represents a worker thread that conducts best-first search in a StateSpace
    private class MultiQueueSearchWorker extends SearchWorker {

        /**
         * Both queue types allocate an array of INITIAL_QUEUE_CAPACITY at construction, once per
         * worker.
         */
        public final static int SYNC_INTERVAL = 100000, INITIAL_QUEUE_CAPACITY = 10000000;

        private final Queue<State> openList;
        private final VictimSelector victimSelector;

        private MultiQueueSearchWorker(int threadId, VictimSelector victimSelector) {
            super(threadId, MultiQueueParallelScheduler.this.stateSpace.copy());
            this.victimSelector = victimSelector;
            Comparator<State> comparator = new Comparator<State>() {
                @Override
                public int compare(State state0, State state1) {
                    if (state0.getFValue() != state1.getFValue())
                        return state0.getFValue() - state1.getFValue(); // smallest first
                    if (state0.getDepth() != state1.getDepth()) // inverse depth order: deepest first if equal
                        return  state1.getDepth() - state0.getDepth();
                    return state0.compareTo(state1);
                }
            };
            // PriorityBlockingQueue because other workers poll this queue when stealing.
            if (parameters.workStealing)
                openList = new PriorityBlockingQueue<>(INITIAL_QUEUE_CAPACITY, comparator);
            else
                openList = new PriorityQueue<>(INITIAL_QUEUE_CAPACITY, comparator); // no need if not used for work stealing
        }

        private State takeFirstFromQueue() {
            State first = null;
            try {
                first = openList.poll();  // remove the head of the priority queue
            } catch (NoSuchElementException e) {
                // if openList is empty, we get here
            }
            return first;
        }

        public void addToQueue(State state) {
            openList.add(state);
        }

        private void addAllToQueue(Collection<State> children) {
            for (State c : children)
                openList.add(c);
        }


        // return up to numToSteal entries from this queue
        public List<State> stealFromQueue(int numToSteal) {
            List<State> stolen = new ArrayList<>(numToSteal);
            for (int i=0; i < numToSteal; i++) {
                State s = openList.poll();
                if (s == null) // out of states to steal
                    break;
                stolen.add(s);
            }
            return stolen;
        }

        // called by each worker thread when it runs out of work or gets work again
        private void setWorkerFinished(int threadId, boolean finished) {
            synchronized (searchFinished) {
                searchFinished[threadId] = finished;
            }
        }

        // return true if all threads out of work
        private boolean allFinished() {
            synchronized (searchFinished) {
                boolean allFinished = true;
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
            return victimSelector.selectVictim(threadID, searchFinished, workers);
        }

        @Override
        public Integer run() throws Exception {
            System.out.println("Thread " + this.threadID + " started: " + Thread.currentThread().getId());
            long start = System.currentTimeMillis();
            boolean prevOutOfWork = false; // previous state of out of work
            // Counts expanded states. The pruning check below runs once per SYNC_INTERVAL of them.
            int stateCounter = 0; // used to check if the current state can be pruned by the global best

            while (System.currentTimeMillis() - start < parameters.timeout) {
                State current = takeFirstFromQueue();
                boolean outOfWork = false;

                if (current == null) // no states to consider
                    outOfWork = true;
                else if (stateCounter == SYNC_INTERVAL) { // prune using existing bestSolution
                    if (bestSolution.get() != null && (current.getFValue() >= getBestSolutionValue()))
                        outOfWork = true;
                    stateCounter = 0;
                }

                if (outOfWork) {
                    if (parameters.workStealing) {
                        if (!prevOutOfWork) { // just run out of work
                            setWorkerFinished(threadID, true);
                            prevOutOfWork = true;
                        }
                        if (!allFinished()) { // try and get some work
                            // The queue is ordered by f-value and its head was not better than the
                            // best, so nothing cleared could beat it.
                            openList.clear(); // necessary to make sure it exits eventually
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
                else if (prevOutOfWork) { // queue not empty
                    setWorkerFinished(threadID, false);
                    prevOutOfWork = false;
                }

                currentFValue = current.getFValue();

                if (stateSpace.isGoal(current)) {
                    testAndSetBestSolution(current);
                    // The goal was the head, so every remaining state has f-value at least equal
                    // to the goal's and cannot improve on it.
                    openList.clear(); // empty the queue and look for states with better lower bound
                    continue;
                }

                List<State> children = stateSpace.expandState(current);

                if (parameters.useClosedList) { // check closed list if needed
                    Iterator<State> it = children.iterator();
                    while (it.hasNext()) {
                        State c = it.next();
                        // Set add returns false if any worker already added the state. Such
                        // children are dropped and counted as duplicates.
                        boolean isNew = globalClosedList.add(c); // is state in closed list?
                        if (!isNew) { // yes do not need to expand
                            it.remove();
                            stateSpace.LOG.incDuplicateStates();
                        }
                    }
                }

                // Unlike the depth-first version, insertion order does not matter here. The queue
                // orders by f-value, then deeper first.
                if (!current.isFullyExpanded()) // keep if not fully expanded
                    openList.add(current);

                addAllToQueue(children);
                stateCounter++;
            }
            throw new TimeOutException();
        }

        @Override
        public int currentWorkload() {
            return openList.size();
        }

    }

    @Override
    public Solution schedule(SchedulingStateSpace stateSpace, AlgoParameters parameters)
            throws TimeOutException {

        this.parameters = parameters;
        this.stateSpace = stateSpace;
        this.LOG = stateSpace.LOG;
        workers = new ArrayList<>(parameters.numThreads);
        searchFinished = new boolean[parameters.numThreads];
        // Only created when useClosedList is set, and only read under that same flag. Otherwise it
        // stays null.
        if (parameters.useClosedList)
            globalClosedList = Collections.newSetFromMap(new ConcurrentHashMap<State, Boolean>(1000000,0.75f,
                    parameters.numThreads));

        State initialState = stateSpace.generateInitialState();

        // use best-first search to get enough states to start each worker
        TreeSet<State> openList = new TreeSet<>(new Comparator<State>() {
            @Override
            public int compare(State state0, State state1) {
                if (state0.getFValue() != state1.getFValue())
                    return state0.getFValue() - state1.getFValue(); // smallest first
                if (state0.getDepth() != state1.getDepth()) // inverse depth order: deepest first if equal
                    return  state1.getDepth() - state0.getDepth();
                return state0.compareTo(state1);
            }
        });
        openList.add(initialState);
        // Seeds about ten states per thread. With 4 threads, the loop runs until at least 40
        // states; a full expansion can overshoot.
        while (!openList.isEmpty() && openList.size() < parameters.numThreads*10) {
            State current = openList.first();
            if (stateSpace.isGoal(current)) {
                goal = current;
                return goal.getSolution();
            }

            List<State> children = stateSpace.expandState(current);

            // The same closed-list filter as in the workers, so seeded states are already recorded
            // when workers start.
            if (parameters.useClosedList) { // check closed list if needed
                Iterator<State> it = children.iterator();
                while (it.hasNext()) {
                    State c = it.next();
                    boolean isNew = globalClosedList.add(c); // is state in closed list?
                    if (!isNew) { // yes do not need to expand
                        it.remove();
                        this.stateSpace.LOG.incDuplicateStates();
                    }
                }
            }

            for (State c : children)
                openList.add(c);

            // A partly expanded state stays, to be expanded again for its remaining children.
            if (current.isFullyExpanded()) { // remove if we have explored all children
                openList.remove(current);
                current.clear();
            }
        }

        // invoke workers to do search in parallel
        ExecutorService es = Executors.newFixedThreadPool(parameters.numThreads);
        for (int i=0; i<parameters.numThreads; i++) {
            workers.add(new MultiQueueSearchWorker(i, new NearestVictimSelector())); // set victim selector here
        }

        // give workers some states to start off with
        int numStartingStates = openList.size();
        for (int i=0; i < numStartingStates; i++) {
            // Round-robin. With 40 states and 4 threads, each worker starts with 10.
            workers.get(i % parameters.numThreads).addToQueue(openList.pollFirst());
        }

        List<Future<Integer>> results = null;
        try {
            results = es.invokeAll(workers);
        } catch (InterruptedException e) {
            es.shutdownNow();
            Thread.currentThread().interrupt();
            throw new RuntimeException("Interrupted while waiting for the search workers", e);
        }

        // The first failed worker shuts the pool down. A TimeOutException is rethrown as itself,
        // anything else is wrapped.
        for (Future<Integer> r : results) {
            try {
                System.out.println(r.get());
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                es.shutdownNow();
                if (e.getCause() instanceof TimeOutException) {
                    throw (TimeOutException)e.getCause();
                }
                else
                    throw new RuntimeException("A search worker failed", e.getCause());
            }
        }
        es.shutdown();

        for (MultiQueueSearchWorker sw : workers)
            LOG.combine(sw.getLog());
        goal = bestSolution.get();

        // No goal was found by any worker, so the state space's list schedule is returned.
        if (goal == null)
            return stateSpace.getListSchedule();
        else
            return goal.getSolution();
    }

    @Override
    public void clearMemory() {
    }

}
