/*
 * Picks the nearest worker that is still searching, trying offsets +1, -1, +2, -2 and so on around
 * the ring. With 4 workers and stealer 0, it checks 1, then 3, then 2. It returns -1 if all of
 * these have finished.
 */
package eltaria.schedulers.parallel.workstealing;

import java.util.List;

import eltaria.schedulers.parallel.SearchWorker;

public class NearestVictimSelector implements VictimSelector {

    @Override
    public int selectVictim(int stealerId, boolean[] searchFinished,
            List<? extends SearchWorker> workers) {
        int selection = -1;

        int direction = 1;
        int offset = 0;
        for (int i = 1; i < workers.size(); i++) {
            offset += i * direction;
            int candidate = (stealerId + offset) % workers.size();
            // Java's % keeps the sign of the dividend, so a negative remainder is wrapped into
            // range here.
            candidate = candidate < 0 ? candidate + workers.size() : candidate;
            if (!searchFinished[candidate]) {
                selection = candidate;
                break;
            }
            direction *= -1;
        }

        return selection;
    }

}
