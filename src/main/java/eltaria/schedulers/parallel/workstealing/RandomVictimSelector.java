/*
 * Starts at a random worker and scans forward cyclically for one whose search has not finished.
 * For example, with 4 workers and a start of 2, it checks 2, 3, 0 and 1, and returns -1 once index
 * 1 is also finished.
 */
package eltaria.schedulers.parallel.workstealing;

import java.util.List;
import java.util.Random;

import eltaria.schedulers.parallel.SearchWorker;

public class RandomVictimSelector implements VictimSelector {

    @Override
    public int selectVictim(int stealerId, boolean[] searchFinished,
            List<? extends SearchWorker> workers) {

        int selection = new Random().nextInt(workers.size());
        
        int beforeSelection = (selection - 1) % searchFinished.length;
        beforeSelection = beforeSelection < 0 ? (beforeSelection + workers.size()) : beforeSelection;
        
        int i = selection;
        while (searchFinished[i]) {
            if (i == beforeSelection){
                i = -1;
                break;
            }
            i = (i+1) % searchFinished.length;
        }
        
        return i;
    }

}
