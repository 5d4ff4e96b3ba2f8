package eltaria.common;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import eltaria.statespaces.ELSStateSpace;
import eltaria.statespaces.SchedulingStateSpace;

class ValidatorTest {

	/**
	 * Random_Nodes_8, tasks a..h weighing 4 3 5 2 6 3 4 2; edges a-3->b, a-1->c, a-4->d, b-2->e, c-5->e, c-2->f,
	 * d-3->f, d-1->g, e-4->h, f-2->h, g-3->h
	 */
	final SchedulingStateSpace space = new ELSStateSpace(
			new AlgoParameters(new String[] {"AStarScheduler", "ELSStateSpace", SolverTest.RANDOM, "2", "-v", "0"}));

	/**
	 * Places task i on procs[i] at starts[i], following the order of space.tasks, so both arrays
	 * must cover that order.
	 */
	boolean valid(int[] procs, int[] starts) {
		Schedule schedule = new Schedule(space);
		for (int i = 0; i < starts.length; i++) {
			schedule.NewScheduleTaskOnProc(space.tasks[i], procs[i], starts[i], 0);
		}
		return Validator.validateSchedule(schedule, space.graph);
	}

	@Test
	void acceptsTheListSchedule() {
		assertTrue(Validator.validateSchedule(Schedule.getListSchedule(space), space.graph));
	}

	@Test
	void rejectsATaskStartingBeforeItsParentsData() {
		int[] procs = {0, 1, 0, 0, 0, 0, 0, 0};
		// e waits until 12 for b's data from processor 1 (7 + 3 + 2). Every other task starts when
		// the one before it on processor 0 ends.
		assertTrue(valid(procs, new int[] {0, 7, 4, 9, 12, 18, 21, 25}));
		assertFalse(valid(procs, new int[] {0, 6, 4, 9, 12, 18, 21, 25})); // b: a ends at 4, then 3 to send
		assertFalse(valid(procs, new int[] {0, 7, 4, 9, 12, 18, 21, 24})); // h: g ends at 25 on its processor
	}

	@Test
	void rejectsOverlappingTasks() {
		int[] procs = {0, 0, 0, 0, 0, 0, 0, 0};
		// All tasks run back to back on processor 0, each starting at the previous one's end, so
		// no edge weight delays any of them.
		assertTrue(valid(procs, new int[] {0, 4, 7, 12, 14, 20, 23, 27}));
		assertFalse(valid(procs, new int[] {0, 4, 6, 11, 13, 19, 22, 26})); // c starts while b runs
	}
}
