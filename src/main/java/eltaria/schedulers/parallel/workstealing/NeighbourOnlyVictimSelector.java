/*
 * Checks only the two ring neighbours of the stealer, left first and then right, and returns -1 if
 * both have finished. With 4 workers and stealer 0, left is -1 % 4 = -1, which wraps to 3, and
 * right is 1.
 */
package eltaria.schedulers.parallel.workstealing;

import java.util.List;

import eltaria.schedulers.parallel.SearchWorker;

/**
 * Victim is selected from the neighbour only.
 * 
 *
 */
public class NeighbourOnlyVictimSelector implements VictimSelector {

    @Override
    public int selectVictim(int stealerId, boolean[] searchFinished,
            List<? extends SearchWorker> workers) {

        int selection = -1;
        int leftNeighbour = (stealerId - 1) % workers.size();
        leftNeighbour = leftNeighbour < 0 ? leftNeighbour + workers.size() : leftNeighbour;
        int rightNeighbour = (stealerId + 1) % workers.size();
        if (!searchFinished[leftNeighbour]) {
            selection = leftNeighbour;
        } else if (!searchFinished[rightNeighbour]) {
            selection = rightNeighbour;
        }

        return selection;
    }

}
