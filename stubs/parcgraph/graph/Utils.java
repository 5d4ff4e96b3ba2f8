/*
 * Stand-in for parcgraph's graph utilities, which no registry serves: only the member this project calls.
 */
package parcgraph.graph;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class Utils {

    /** @return the remaining elements of the iterator, sorted by the comparator */
    public static <T> Iterator<T> sortedIterator(Iterator<T> iterator, Comparator<? super T> comparator) {
        List<T> elements = new ArrayList<>();
        iterator.forEachRemaining(elements::add);
        elements.sort(comparator);
        return elements.iterator();
    }
}
