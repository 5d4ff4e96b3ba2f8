/*
 * Places the diamond graph's tasks on two homogeneous processors through a ScheduleAssistant. It
 * checks start times for appending and for insertion into idle gaps, and that a duplicated task
 * feeds its children from the copy with the earliest data. It also checks that checkValidity
 * throws for late data, overlapping tasks and unplaced tasks. Finally, SchedulerApp.runAll must
 * return the shortest schedule it finds for a graph where insertion wins.
 */
package solrebex.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import solrebex.schedule.model.ClassicHomogeneousSystem;
import solrebex.schedule.model.Proc;
import solrebex.schedulers.SchedulerApp;

class LibraryScheduleTest {

	final TaskGraph<TaskVertex, CommEdge<TaskVertex>> graph = BasicTaskGraphTest.diamond();
	final ClassicHomogeneousSystem system = new ClassicHomogeneousSystem(2);
	final TaskVertex a = graph.task(0), b = graph.task(1), c = graph.task(2), d = graph.task(3);
	final Proc p0 = system.getProc(0), p1 = system.getProc(1);

	@Test
	void appendTakesDataFromTheEarliestCopyAndInsertionUsesIdleGaps() {
		DuplicationSchedule<TaskVertex, CommEdge<TaskVertex>, Proc> gaps = new DuplicationSchedule<>(graph, system);
		ScheduleAssistant<TaskVertex, Proc> assistant = new ScheduleAssistant<>(gaps);
		assistant.appendTaskOnProc(a, p0, false);
		assertEquals(6, assistant.appendTaskOnProc(b, p1, false).startTime()); // a's data arrives at 2 + 4
		// Appending a copy of a on p1 must wait until b ends at 6+3=9.
		assertEquals(9, assistant.earliestStart(a, p1, false));
		// With insertion, a has no parents and its 2 units fit in p1's idle time [0, 6).
		assertEquals(0, assistant.earliestStart(a, p1, true)); // fits before b
		// c's data from a arrives at 2+1=3; 3+5=8 overlaps b, so the next free time is b's end at
		// 9.
		assertEquals(9, assistant.earliestStart(c, p1, true)); // 3 + 5 does not fit before 6

		DuplicationSchedule<TaskVertex, CommEdge<TaskVertex>, Proc> copies = new DuplicationSchedule<>(graph, system);
		assistant = new ScheduleAssistant<>(copies);
		assistant.appendTaskOnProc(a, p0, false);
		assistant.appendTaskOnProc(a, p1, false);
		assertEquals(2, assistant.appendTaskOnProc(b, p1, false).startTime()); // from a's copy on p1
		// c follows a on p0 and needs no communication, so it starts when a ends at 2.
		assertEquals(2, assistant.appendTaskOnProc(c, p0, false).startTime());
		assertEquals(7, assistant.appendTaskOnProc(d, p0, false).startTime()); // b's data at 5 + 2, c ends at 7
		copies.checkValidity();
		// d ends at 7+1=8, the latest finish.
		assertEquals(8, copies.scheduleLength());
	}

	@Test
	void checkValidityFailsLoudly() {
		DuplicationSchedule<TaskVertex, CommEdge<TaskVertex>, Proc> early = new DuplicationSchedule<>(graph, system);
		// place sets an explicit start time without checking, which leaves the checking to
		// checkValidity.
		early.place(a, p0, 0);
		early.place(b, p1, 3); // a's data arrives at 2 + 4
		early.place(c, p0, 2);
		early.place(d, p0, 20);
		// b starting at 3 before a's data arrives at 6 must throw.
		assertThrows(IllegalStateException.class, early::checkValidity);

		DuplicationSchedule<TaskVertex, CommEdge<TaskVertex>, Proc> overlapping = new DuplicationSchedule<>(graph, system);
		overlapping.place(a, p0, 0);
		// b occupies p0 from 2 to 5, so c starting at 4 overlaps it.
		overlapping.place(b, p0, 2);
		overlapping.place(c, p0, 4);
		overlapping.place(d, p0, 20);
		assertThrows(IllegalStateException.class, overlapping::checkValidity);

		DuplicationSchedule<TaskVertex, CommEdge<TaskVertex>, Proc> missing = new DuplicationSchedule<>(graph, system);
		missing.place(a, p0, 0);
		// Only a is placed, so the other three tasks are missing and the check throws.
		assertThrows(IllegalStateException.class, missing::checkValidity);
	}

	@Test
	void suiteGivesItsShortestSchedule() {
		// list order a, c, b, g, e: c fills p0, b and g go to p1 after a's data; e (6) ends at 17 appended on p0,
		// but fits in p1's idle time before b with insertion
		TaskGraph<TaskVertex, CommEdge<TaskVertex>> graph = new BasicTaskGraph<>("Gap", 5);
		String names = "acbge";
		// Tasks in name order a, c, b, g, e with edges a-c (0), a-b (6), b-g (0); e has no edges.
		int[] weights = {1, 10, 1, 8, 6};
		for (int i = 0; i < weights.length; i++) {
			TaskVertex task = new BasicTaskVertex(names.substring(i, i + 1), i);
			task.setWeight(weights[i]);
			graph.add(task);
		}
		BasicTaskGraphTest.edge(graph, 0, 1, 0);
		BasicTaskGraphTest.edge(graph, 0, 2, 6);
		BasicTaskGraphTest.edge(graph, 2, 3, 0);

		Schedule<TaskVertex, CommEdge<TaskVertex>, Proc> best = SchedulerApp.runAll(graph, 2);
		// a on p0 0-1, c on p0 1-11, b on p1 from 1+6=7 to 8, and g on p1 8-16. Inserting e on p1
		// in [0, 6) keeps the length at 16, whereas appending e gives 17.
		assertEquals(16, best.scheduleLength());
		// There are five placements, one per task.
		assertEquals(5, best.taskSchedules().size());
	}
}
