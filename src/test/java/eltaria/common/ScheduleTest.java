package eltaria.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import eltaria.statespaces.ELSStateSpace;
import eltaria.statespaces.SchedulingStateSpace;

/** The earliest start bounds of -est and -estPartial, on Heterogeneous-4-2 */
class ScheduleTest {

	@Test
	void earliestStartBoundsCountTheLinkToEachProcessor() {
		// Random_Nodes_8: a(4) -1-> c(5), a -4-> d(2), b(3) -2-> e(6), c -5-> e; processors 0, 1 fast, 2, 3 at half speed,
		// a link between the two kinds twice as slow as one within a kind
		SchedulingStateSpace space = new ELSStateSpace(new AlgoParameters(
				new String[] {"AStarScheduler", "ELSStateSpace", SolverTest.RANDOM, SolverTest.HETEROGENEOUS, "-v", "0"}));
		Schedule schedule = new Schedule(space);
		schedule.scheduleTaskOnProc(space.tasks[0], 0); // a 0-4
		schedule.scheduleTaskOnProc(space.tasks[1], 0); // b 4-7
		// a's data reaches fast processor 1 after edge weight 4, so d starts at 4 + 4 = 8 and ends
		// at 8 + 2 = 10.
		schedule.scheduleTaskOnProc(space.tasks[3], 1); // d 8-10
		// Each processor's finish time so far; both bounds below are computed from it.
		int[] procFinishTimes = schedule.getAllProcFinishTimes();

		// c: a's data reaches slow processor 2 at 4 + 1 * 2
		assertEquals(6, schedule.getEstInAllProc(space.tasks[2], procFinishTimes));
		// e, with c not scheduled: b's data reaches processor 2 at 7 + 2 * 2, however c runs
		assertEquals(11, schedule.getEstPartialInAllProc(space.tasks[4], procFinishTimes));
	}
}
