/*
 * Checks that a target system read from a dot file reports its id, processor and category counts,
 * the speed of each processor, and the communication speed between two processors. It also checks
 * a system built in code, where a processor index of -1 is answered with the fastest speed.
 */
package eltaria.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class TargetSystemTest {

	@Test
	void readsCategoriesFromADotFile() {
		TargetSystem system = TargetSystem.readFromFile(SolverTest.HETEROGENEOUS);
		assertEquals("Heterogeneous-4-2", system.getId());
		assertEquals(4, system.getNumProcs());
		assertEquals(2, system.getNumCategories());
		assertEquals(1, system.getProcSpeed(1));
		assertEquals(2, system.getProcSpeed(2));
		assertEquals(1, system.getCommSpeedForProcs(0, 1)); // within a category: BaseSpeed
		assertEquals(2, system.getCommSpeedForProcs(1, 3)); // between the categories: the edge's Speed
		assertEquals(0, system.getFastestCategory());
		assertEquals(2, system.getFirstProcIndexForCategory(1));
	}

	@Test
	void anUnallocatedTaskIsTakenAtTheFastestSpeed() {
		TargetSystem system = new TargetSystem("slow", 2, new int[] {1, 2}, new int[] {3, 2}, 5);
		assertEquals(2, system.getFastestProcSpeed());
		// A processor index of -1 gives the fastest speed, 2, for both lookups, not the 1 listed
		// first.
		assertEquals(2, system.getProcSpeed(-1));
		assertEquals(2, system.getCommSpeedForProcs(-1, 0));
		// With two real processors the last constructor argument, 5, is returned for the pair.
		assertEquals(5, system.getCommSpeedForProcs(0, 1));
	}
}
