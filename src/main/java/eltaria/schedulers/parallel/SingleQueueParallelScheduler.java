/*
 * Runs a best-first search with several worker threads sharing one priority queue of open states,
 * ordered by lowest f-value, then by greater depth. Thread 0 searches alone at first. The other
 * workers block on the queue's monitor until thread 0 polls an OrderState or
 * DuplicationOrderState, finds the queue empty, or times out. Each worker polls a state, records
 * it if it is a goal, expands it and queues only the children that beat the current best f-value.
 * A shared idle counter ends the search once every worker has nothing better left to expand.
 * schedule then merges the worker logs and returns the best goal's solution, or the state space's
 * list schedule if no goal was found.
 */
package eltaria.schedulers.parallel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import eltaria.common.AlgoParameters;
import eltaria.common.Log;
import eltaria.common.Solution;
import eltaria.common.TimeOutException;
import eltaria.schedulers.Scheduler;
import eltaria.states.DuplicationOrderState;
import eltaria.states.OrderState;
import eltaria.states.State;
import eltaria.statespaces.SchedulingStateSpace;

/**
 * A naive parallel scheduler using locks
 * 
 */
public class SingleQueueParallelScheduler extends Scheduler {

	private final PriorityBlockingQueue<State> openList = new PriorityBlockingQueue<>(
			1000000, new Comparator<State>() {
				// For example, f-values 10 and 12 give a negative result, so the f=10 state comes
				// out first. Equal f-values with depths 3 and 5 give 5-3=2, so the depth-5 state
				// is polled first.
				@Override
				public int compare(final State c0, final State c1) {
					if (c0.getFValue() != c1.getFValue()) {
						return c0.getFValue() - c1.getFValue();
					} else if (c0.getDepth() != c1.getDepth()) {
						return c1.getDepth() - c0.getDepth();
					} else {
						return c0.compareTo(c1);
					}
				}
			});
	/**
	 * Number of workers that are currently idle; the search only ends when this equals the thread
	 * count.
	 */
	private final AtomicInteger numFinishedThreads;
	private State bestSolution = null;
	private List<SearchWorker> workers;
	/**
	 * Set to true only by startOtherThreads, under the openList monitor that waiting workers use.
	 */
	private boolean reachedSecondPhase;

	public SingleQueueParallelScheduler() {
		super();
		numFinishedThreads = new AtomicInteger(0);
	}

	private State takeFirstFromQueue() {

		State first = null;
		try {
			// poll returns null on an empty queue, and callers treat a null state as "queue
			// empty".
			first = openList.poll();
		} catch (final NoSuchElementException e) {
			first = null;
		}
		return first;
	}

	private void addChildrenToQueue(Collection<State> children) {
		for (final State c : children) {
			// The bound is re-read for each child, so a solution found during the loop prunes the
			// remaining children. A child whose f equals the bound is dropped because it cannot
			// improve on it.
			final int upperBound = bestSolution == null ? Integer.MAX_VALUE
					: bestSolution.getFValue();
			if (c.getFValue() < upperBound) {
				openList.add(c);
			}
		}
	}

	private void setWorkerFinished(boolean finished) {
		if (finished) {
			numFinishedThreads.incrementAndGet();

		} else {
			numFinishedThreads.decrementAndGet();
		}
	}

	/** Lets the threads that wait for thread 0 start */
	private void startOtherThreads() {
		// The flag is set and the notification sent under the same monitor that workers wait on,
		// so a worker cannot miss the change between its check and its wait.
		synchronized (openList) {
			reachedSecondPhase = true;
			openList.notifyAll();
		}
	}

	private boolean allFinished() {
		return numFinishedThreads.get() == parameters.numThreads;

	}

	/**
	 * Synchronized so that goals found at the same moment are compared one after another. Only a
	 * strictly lower f-value replaces the best, and the new value is then pushed to each worker's
	 * atomic copy.
	 */
	private synchronized void testAndSetBestSolution(State candidateBest) {

		if (bestSolution == null
				|| candidateBest.getFValue() < bestSolution.getFValue()) {
			bestSolution = candidateBest;
			for (final SearchWorker sw : workers) {
				sw.testAndSetBestSolutionValue(bestSolution.getFValue());
			}
		}
	}

	private int getBestSolutionValue() {
		return bestSolution.getFValue();
	}

	/**
	 * Each worker expands states with its own copy of the state space, which has its own log, but
	 * all workers share the queue and the best solution.
	 */
	private class SearchWorker implements Callable<Integer> {

		private final int threadId;
		private final SchedulingStateSpace problem;
		private int maxDepth;
		/**
		 * -1 means no solution is known yet; any value of 0 or more is an upper bound for pruning.
		 */
		private final AtomicInteger bestSolutionValue = new AtomicInteger(-1);

		private SearchWorker(int threadId) {
			this.threadId = threadId;
			problem = stateSpace.copy();
		}

		public Log getLog() {
			return problem.LOG;
		}

		/**
		 * CAS loop: if another thread changes the value between get and compareAndSet, the loop
		 * retries. For example, with a current value of 20, a new value of 15 is stored, while 25
		 * causes an immediate break.
		 */
		private void testAndSetBestSolutionValue(int newBest) {
			boolean success = false;
			while (!success) {
				final int currentBest = bestSolutionValue.get();
				if (currentBest == -1 || newBest < currentBest) {
					success = bestSolutionValue.compareAndSet(currentBest,
							newBest);
				} else {
					break;
				}
			}
		}

		@Override
		public Integer call() throws Exception {
			if (threadId != 0) {
				// Wait until thread 0 has reached the ordering phase, run out of states or out of time
				synchronized (openList) {
					while (!reachedSecondPhase) {
						openList.wait();
					}
				}
			}
			System.out.println("Thread " + threadId + " started");
			final long start = System.currentTimeMillis();
			boolean lastFinished = false;
			// Each worker measures the timeout from its own start, so waiting workers get their
			// full time after they are released.
			while ((System.currentTimeMillis() - start) < parameters.timeout) {
				final State current = takeFirstFromQueue();
				if (threadId == 0 && !reachedSecondPhase && (current == null
						|| current instanceof OrderState || current instanceof DuplicationOrderState)) {
					System.out.println("Starting other threads: "
							+ problem.LOG.getStatesCreatedPerPhase(0));
					startOtherThreads();
				}

				if (current != null) {
					maxDepth = Math.max(maxDepth, current.getDepth());

				}
				// A worker goes idle when the queue is empty or the polled state cannot beat the
				// bound. For example, with a bound of 15, a state with f=15 is discarded and not
				// re-queued. An idle worker keeps polling, and if it gets a state that beats the
				// bound it removes itself from the count again.
				if (bestSolutionValue.get() > -1 || current == null || lastFinished) {
					if (current == null || (bestSolutionValue.get() > -1
							&& current.getFValue() >= bestSolutionValue.get())) {
						if (!lastFinished) {
							setWorkerFinished(true);
							lastFinished = true;
						}
						if (allFinished()) {
							return 0;
						}
						continue;
					} else if (lastFinished) {
						setWorkerFinished(false);
						lastFinished = false;
					}
				}

				// A goal is recorded and then still expanded, and its children are filtered by the
				// bound it has just set.
				if (problem.isGoal(current)) {
					testAndSetBestSolution(current);
				}

				final List<State> children = problem.expandState(current);
				addChildrenToQueue(children);
			}
			// Releases workers still waiting for thread 0, so they do not stay blocked while
			// invokeAll waits on them.
			startOtherThreads();
			throw new TimeOutException();
		}
	}

	@Override
	public synchronized State getBest() {
		// Returns the head of the open queue, not the best solution found.
		return openList.peek();
	}

	@Override
	public Solution schedule(SchedulingStateSpace stateSpace,
			AlgoParameters parameters) throws TimeOutException {

		// These must be set before the workers are built, because each SearchWorker constructor
		// copies stateSpace.
		this.parameters = parameters;
		this.stateSpace = stateSpace;
		this.LOG = this.stateSpace.LOG;

		final State initialState = stateSpace.generateInitialState();
		openList.add(initialState);

		final ExecutorService es = Executors
				.newFixedThreadPool(parameters.numThreads);
		workers = new ArrayList<>(parameters.numThreads);

		for (int i = 0; i < parameters.numThreads; i++) {
			workers.add(new SearchWorker(i));
		}

		List<Future<Integer>> results = null;
		try {
			// invokeAll blocks until every worker has returned or thrown.
			results = es.invokeAll(workers);
		} catch (final InterruptedException e1) {
			es.shutdownNow();
			Thread.currentThread().interrupt();
			throw new RuntimeException("Interrupted while waiting for the search workers", e1);
		}
		for (final Future<Integer> r : results) {
			try {
				System.out.println(r.get());
			} catch (final InterruptedException e) {
				e.printStackTrace();
			} catch (final ExecutionException e) {
				// The first failed worker stops the pool; a timeout is rethrown as it is, and any
				// other failure is wrapped.
				es.shutdownNow();
				if (e.getCause() instanceof TimeOutException) {
					throw (TimeOutException) e.getCause();
				}
				throw new RuntimeException("A search worker failed", e.getCause());
			}
		}

		es.shutdown();

		this.goal = bestSolution;
		for (final SearchWorker sw : workers) {
			LOG.combine(sw.getLog());
		}
		if (goal == null) {
			return stateSpace.getListSchedule();
		} else {
			return goal.getSolution();
		}
	}

	@Override
	public void clearMemory() {

	}

}
