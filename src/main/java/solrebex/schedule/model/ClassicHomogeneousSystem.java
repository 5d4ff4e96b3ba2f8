/*
 * A fixed set of processors, created once in the constructor, each reporting its position in the
 * list as a decimal string id.
 */
package solrebex.schedule.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A system of identical processors, fully connected, with ids "0".."n-1".
 */
public class ClassicHomogeneousSystem implements TargetSystem<Proc> {
    private final List<Proc> processors = new ArrayList<>();

    public ClassicHomogeneousSystem(int numProcs) {
        for (int i = 0; i < numProcs; i++) {
            String id = Integer.toString(i);
            // The lambda needs an effectively final value, so the id is copied into a local on
            // each pass rather than read from the loop counter.
            processors.add(() -> id);
        }
    }

    @Override
    public List<Proc> processors() {
        // Hands back the internal list itself, so changes made by a caller change this system.
        return processors;
    }

    @Override
    public int numProcs() {
        return processors.size();
    }

    @Override
    public Proc getProc(int id) {
        // Looks up by list position, so getProc(2) is the processor with id "2"; an id outside
        // 0..n-1 throws IndexOutOfBoundsException.
        return processors.get(id);
    }
}
