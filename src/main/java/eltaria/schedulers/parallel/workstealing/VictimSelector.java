package eltaria.schedulers.parallel.workstealing;

import java.util.List;

import eltaria.schedulers.parallel.SearchWorker;

/**
 * The shown implementations return -1 when they find no unfinished worker. Some of them may return
 * the stealer's own index.
 */
public interface VictimSelector {

    /**
     * Select a worker to steal from. Does selection according to some criteria, e.g. distance,
     * randomness, etc.
     * 
     * @param stealerId Position id number of stealer
     * @param searchFinished The workers that search has finished
     * @param workers The workers that can be stolen from
     * @return The positional number of the target to steal from.
     */
    public int selectVictim(final int stealerId, final boolean[] searchFinished,
            final List<? extends SearchWorker> workers);
}
