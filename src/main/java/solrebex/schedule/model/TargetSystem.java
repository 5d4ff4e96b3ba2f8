/*
 * Contract for a system of processors of type P, listed as a collection, counted, or fetched by
 * integer.
 */
package solrebex.schedule.model;

import java.util.Collection;

public interface TargetSystem<P extends Proc> {
    Collection<P> processors();
    
    int numProcs();
    
    P getProc(int id);
}
