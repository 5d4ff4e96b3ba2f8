/*
 * Runs the solver in-process with arguments parsed by AlgoParameters and checks schedule lengths
 * against known optima for each scheduler, state space and option. Most tests go through length,
 * which asserts a SUCCESS status before reading the cost, so a failed run shows as a status
 * mismatch rather than a wrong length. Graphs and target systems made by a test are written as DOT
 * text into a JUnit temporary directory and passed by path. Standard output or error is replaced
 * by a buffer only for a single run and restored afterwards.
 */
package eltaria.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

import solrebex.graphGenerator.GXLGraphGenerator;
import solrebex.schedule.CommEdge;
import solrebex.schedule.ScheduledTask;
import solrebex.schedule.TaskGraph;
import solrebex.schedule.TaskVertex;

/**
 * The jobs of the program, run as Solver.main runs them. The optimal lengths were found by an exhaustive search
 * outside this project: Random_Nodes_8 takes 20 on 2 processors, 19 on 3 and 20 on Heterogeneous-4-2;
 * Join_Nodes_7 takes 15 on 3 processors; Fork_Join_Nodes_8 takes 19 on 3.
 */
public class SolverTest {

	/**
	 * Paths are relative to the working directory, so tests must run from the project root.
	 */
	public static final String RANDOM = "data/examples/Random_Nodes_8.dot";
	public static final String JOIN = "data/examples/Join_Nodes_7.gxl";
	public static final String FORK_JOIN = "data/examples/Fork_Join_Nodes_8.gxl";
	public static final String HETEROGENEOUS = "data/experiment/procSets/Heterogeneous-4-2.dot";

	/**
	 * Returns the solver itself so tests can read its status, log and solution as well as the
	 * cost.
	 */
	static Solver solve(String... args) {
		Solver solver = new Solver();
		solver.solve(new AlgoParameters(args));
		return solver;
	}

	static int length(String... args) {
		Solver solver = solve(args);
		assertEquals(Solver.SolverStatus.SUCCESS, solver.getStatus());
		return solver.getOptimalSolution().cost();
	}

	@ParameterizedTest
	@CsvSource({
		"AStarScheduler, AOStateSpace, -closed", "AStarScheduler, ELSStateSpace, -closed",
		"AStarScheduler, AOStateSpace, -aoDefaults", "AStarScheduler, ELSStateSpace, -elsDefaults",
		"DFBnBScheduler, AOStateSpace, -v", "DFBnBScheduler, ELSStateSpace, -v",
		"IDAStarScheduler, AOStateSpace, -v", "IDAStarScheduler, ELSStateSpace, -v",
		"RBFSScheduler, AOStateSpace, -v", "RBFSScheduler, ELSStateSpace, -v",
		"SMAStarScheduler, AOStateSpace, -v", "SMAStarScheduler, ELSStateSpace, -v",
		"parallel.DFSParallelScheduler, AOStateSpace, -v", "parallel.DFSParallelScheduler, ELSStateSpace, -workStealing",
		"parallel.MultiQueueParallelScheduler, ELSStateSpace, -v", "parallel.MultiQueueParallelScheduler, AOStateSpace, -workStealing",
		"parallel.SingleQueueParallelScheduler, AOStateSpace, -v"})
	void optimalSchedulersFindTheOptimum(String scheduler, String stateSpace, String option) {
		// A "-v" row stands for the pair "-v 0"; any other option is passed alone.
		String[] args = option.equals("-v") ? new String[] {"-v", "0"} : new String[] {option};
		// Random_Nodes_8 on three processors, searched with two threads for the parallel
		// schedulers.
		assertEquals(19, length(join(new String[] {scheduler, stateSpace, RANDOM, "3", "-threads", "2"}, args)));
	}

	@ParameterizedTest
	@ValueSource(strings = {"RBFSScheduler", "IDAStarScheduler", "parallel.SingleQueueParallelScheduler"})
	@Timeout(60)
	void aSearchWithNoGoalBelowTheHeuristicGivesTheHeuristicSchedule(String scheduler, @TempDir Path dir) throws IOException {
		// a chain: the list schedule is optimal, and -bestSLOpt2 prunes every state of its length
		Path chain = write(dir, "Chain.dot", "digraph g { a [Weight=2]; b [Weight=3]; c [Weight=1]; a -> b [Weight=1]; b -> c [Weight=4]; }");
		for (String stateSpace : new String[] {"AOStateSpace", "ELSStateSpace"}) {
			// The chain a(2), b(3), c(1) on one processor runs 2 + 3 + 1 = 6 with no communication
			// cost, which a second processor cannot beat.
			assertEquals(6, length(scheduler, stateSpace, chain.toString(), "2", "-bestSLOpt2", "-threads", "2"));
		}
	}

	@Test
	void rbfsBreaksTiesBetweenOrderingStates() {
		// Join_Nodes_7 and Fork_Join_Nodes_8 on three processors, with optima 15 and 19.
		assertEquals(15, length("RBFSScheduler", "AOStateSpace", JOIN, "3", "-v", "0"));
		assertEquals(19, length("RBFSScheduler", "AOStateSpace", FORK_JOIN, "3", "-bestSLOpt2"));
	}

	@Test
	void monteCarloGivesAValidSchedule() {
		for (String stateSpace : new String[] {"AOStateSpace", "ELSStateSpace"}) {
			Solver solver = solve("MonteCarloScheduler", stateSpace, RANDOM, "2", "-v", "0");
			Schedule schedule = (Schedule) solver.getOptimalSolution();
			assertTrue(Validator.validateSchedule(schedule, schedule.stateSpace.graph));
			// Any valid schedule of Random_Nodes_8 on two processors lasts at least the optimum of
			// 20.
			assertTrue(schedule.cost() >= 20);
		}
	}

	@Test
	void logStealingWritesTheStealTimes() throws IOException {
		File stealTimes = new File("out/stealingData/stealTimes.txt");
		// Deleting first means the file existing afterwards proves this run wrote it; delete
		// returns false when there is nothing to remove.
		stealTimes.delete();
		assertEquals(19, length("parallel.DFSParallelScheduler", "ELSStateSpace", FORK_JOIN, "3", "-threads", "2",
				"-workStealing", "-logStealing"));
		assertTrue(stealTimes.exists());
	}

	@Test
	void joinGraphsAreScheduledReversedAndUnreversed() {
		Solver solver = solve("AStarScheduler", "AOStateSpace", JOIN, "3", "-reverseJoin", "-topoOrderedTasks");
		// The run must recognise the graph as a join before reversing it.
		assertEquals(AlgoParameters.DagStructure.JOIN, solver.getLog().parameters.dagStructure);
		assertEquals(15, solver.getOptimalSolution().cost());
		assertEquals(15, length("DFBnBScheduler", "ELSStateSpace", JOIN, "3", "-reverseJoin", "-topoOrderedTasks"));
	}

	@Test
	void heterogeneousProcessorsFromADotFile(@TempDir Path dir) throws IOException {
		// The system file describes four processors of two kinds.
		assertEquals(4, TargetSystem.readFromFile(HETEROGENEOUS).getNumProcs());
		assertEquals(20, length("AStarScheduler", "AOStateSpace", RANDOM, HETEROGENEOUS, "-v", "0"));
		assertEquals(20, length("AStarScheduler", "ELSStateSpace", RANDOM, HETEROGENEOUS, "-v", "0"));
		assertEquals(20, length("SMAStarScheduler", "AOStateSpace", RANDOM, HETEROGENEOUS, "-v", "0"));

		// the ELS f-value counts the task just scheduled at the speed of its processor, not the fastest one
		Path graph = write(dir, "Slow.dot", "digraph g { t0 [Weight=4]; t1 [Weight=6]; t2 [Weight=5]; t3 [Weight=4];"
				+ " t4 [Weight=4]; t0 -> t2 [Weight=6]; t0 -> t4 [Weight=2]; t1 -> t3 [Weight=5]; t1 -> t4 [Weight=1]; }");
		// 13 is expected for this five-task graph on the heterogeneous system.
		assertEquals(13, length("AStarScheduler", "ELSStateSpace", graph.toString(), HETEROGENEOUS, "-v", "0"));

		// -est takes a ready task's data over the link to each processor (BaseSpeed 1 within a category), not the
		// fastest processor speed 2; an exhaustive search gives 20
		Path system = write(dir, "Slow-3.dot", "digraph \"Slow-3\" { graph [BaseSpeed=1]; a [NumProcs=2, Speed=2];"
				+ " b [NumProcs=1, Speed=3]; a -> b [Speed=3]; b -> a [Speed=3]; }");
		graph = write(dir, "Est.dot", "digraph g { t0 [Weight=2]; t1 [Weight=1]; t2 [Weight=4]; t3 [Weight=1]; t4 [Weight=6];"
				+ " t5 [Weight=5]; t0 -> t3 [Weight=4]; t0 -> t4 [Weight=2]; t0 -> t5 [Weight=4]; t1 -> t4 [Weight=2];"
				+ " t2 -> t5 [Weight=6]; t3 -> t5 [Weight=8]; }");
		// Two fast processors and one slow one, with links of speed 3 between the kinds; 20 is
		// expected.
		assertEquals(20, length("AStarScheduler", "ELSStateSpace", graph.toString(), system.toString(), "-est"));
	}

	@Test
	void outputFileIsAGxlScheduleThatReadsBackAsInput(@TempDir Path dir) throws IOException {
		String output = dir.resolve("schedule.gxl").toString();
		assertEquals(20, length("AStarScheduler", "AOStateSpace", RANDOM, "2", "-o", output, "-fValueHistory"));

		// The written schedule must parse back as a task graph with the input's name, 8 tasks and
		// 11 edges.
		TaskGraph<TaskVertex, CommEdge<TaskVertex>> written = GXLGraphGenerator.generate(new File(output));
		assertEquals("Random_Nodes_8", written.name());
		assertEquals(8, written.sizeTasks());
		assertEquals(11, written.sizeEdges());
		assertTrue(Files.readString(Path.of(output)).contains("<attr name=\"Total schedule length\"><int>20</int></attr>"));
		// The f-value history goes beside the output with the same base name and a .f extension.
		List<String> history = Files.readAllLines(dir.resolve("schedule.f"));
		// Its last line must end with the final length 20.
		assertTrue(history.get(history.size() - 1).endsWith(",20"));
		// Feeding the output back in as the task graph must give the same optimum with the other
		// state space.
		assertEquals(20, length("AStarScheduler", "ELSStateSpace", output, "2", "-v", "0"));
	}

	@Test
	@Timeout(60)
	void duplicationPlacesATaskOnSeveralProcessors(@TempDir Path dir) throws IOException {
		String output = dir.resolve("schedule.txt").toString();
		// -o writes the schedule as text here, checked below line by line.
		Solver solver = solve("AStarScheduler", "AOStateSpace", FORK_JOIN, "3", "-allowDuplication", "-o", output);
		assertEquals(18, solver.getOptimalSolution().cost()); // 19 without duplication

		Set<String> tasks = new HashSet<>();
		int copies = 0;
		for (Object scheduled : ((LibScheduleWrapper) solver.getOptimalSolution()).getSchedule().taskSchedules()) {
			tasks.add(((ScheduledTask<?, ?>) scheduled).task().name());
			copies++;
		}
		// More copies than distinct task names means at least one task stands on more than one
		// processor.
		assertTrue(copies > tasks.size());
		// The output has one line of three comma-separated integers per copy.
		assertEquals(copies, Files.readAllLines(Path.of(output)).stream().filter(l -> l.matches("\\d+,\\d+,\\d+")).count());
		assertEquals(18, length("DFBnBScheduler", "AOStateSpace", FORK_JOIN, "3", "-allowDuplication"));
		assertEquals(18, length("parallel.SingleQueueParallelScheduler", "AOStateSpace", FORK_JOIN, "3", "-allowDuplication", "-threads", "2"));

		// the schedule of an allocation on processors 0 and 2 of four, on a system of all four
		Path graph = write(dir, "TwoCategories.dot", "digraph g { t0 [Weight=8]; t1 [Weight=6]; t2 [Weight=5]; t3 [Weight=3];"
				+ " t4 [Weight=3]; t0 -> t2 [Weight=8]; t1 -> t2 [Weight=9]; t2 -> t3 [Weight=7]; }");
		// 22 is expected for the five-task graph on the heterogeneous system with duplication.
		assertEquals(22, length("AStarScheduler", "AOStateSpace", graph.toString(), HETEROGENEOUS, "-allowDuplication"));
	}

	@Test
	void heuristicSuiteGivesTheUpperBoundAndItsAllocationCanBeOrderedBetter(@TempDir Path dir) throws IOException {
		Solver solver = solve("AStarScheduler", "AOStateSpace", FORK_JOIN, "3", "-useHeuristicSuite");
		// The heuristic suite gives an upper bound of 21, above the optimum of 19 found next.
		assertEquals(21, solver.getLog().parameters.heuristicSL);
		assertEquals(19, solver.getOptimalSolution().cost());

		Path graph = write(dir, "Improve.dot", "digraph g { t0 [Weight=9]; t1 [Weight=2]; t2 [Weight=5]; t3 [Weight=2];"
				+ " t4 [Weight=10]; t5 [Weight=8]; t6 [Weight=10]; t0 -> t1 [Weight=9]; t0 -> t2 [Weight=18];"
				+ " t0 -> t3 [Weight=8]; t3 -> t4 [Weight=11]; t4 -> t5 [Weight=9]; t1 -> t5 [Weight=4];"
				+ " t0 -> t6 [Weight=3]; t1 -> t6 [Weight=23]; }");
		Solver improved = solve("AStarScheduler", "AOStateSpace", graph.toString(), "2", "-useHeuristicSuite", "-improveSchedule");
		assertEquals(40, improved.getLog().parameters.heuristicSL);
		assertEquals(38, improved.getOptimalSolution().cost()); // the optimum, with another allocation, is 34
		// No states in phase 0 and some in phase 1 show the search only reordering the allocation
		// taken from the heuristic.
		assertEquals(0, improved.getLog().getStatesCreatedPerPhase(0));
		assertTrue(improved.getLog().getStatesCreatedPerPhase(1) > 0);
	}

	@ParameterizedTest
	@ValueSource(strings = {"-pi", "-norm", "-nodeEquivalence", "-pruneES", "-fixedOrder", "-normHighProc", "-drt",
			"-paperF", "-useNewF", "-est", "-estPartial", "-partial", "-sortreadylist -partial", "-sortreadylistIndex -partial",
			"-bestSLOpt2", "-orderingEdges", "-critPathWithLoad", "-loadWithBothLevels", "-loadWithAllIdle"})
	void pruningAndBoundOptionsKeepTheOptimum(String options) {
		// Every option runs with both state spaces on all three graphs, each on three processors.
		for (String stateSpace : new String[] {"AOStateSpace", "ELSStateSpace"}) {
			for (String graphAndProcs : new String[] {RANDOM + " 3", JOIN + " 3", FORK_JOIN + " 3"}) {
				// Splitting the option string lets one entry carry several flags, as
				// "-sortreadylist -partial".
				String[] args = join(new String[] {"AStarScheduler", stateSpace}, graphAndProcs.split(" "), options.split(" "));
				// Join_Nodes_7 must give 15 and the other two 19; the message names the arguments
				// of a failing run.
				assertEquals(graphAndProcs.startsWith(JOIN) ? 15 : 19, length(args), String.join(" ", args));
			}
		}
	}

	@Test
	void pruningOptionsShowInTheCounts() {
		assertTrue(solve("AStarScheduler", "ELSStateSpace", FORK_JOIN, "3", "-nodeEquivalence").getLog().getTotalStatesCreated()
				< solve("AStarScheduler", "ELSStateSpace", FORK_JOIN, "3", "-v", "0").getLog().getTotalStatesCreated());
		Log ao = solve("AStarScheduler", "AOStateSpace", FORK_JOIN, "3", "-fixedOrder").getLog();
		assertTrue(ao.getStatesCreatedPerPhase(0) > 0 && ao.getStatesCreatedPerPhase(1) > 0);
		// Total states equal the sum of phases 0 and 1, so the search here uses just these two
		// phases.
		assertEquals(ao.getTotalStatesCreated(), ao.getStatesCreatedPerPhase(0) + ao.getStatesCreatedPerPhase(1));
		assertTrue(ao.getStatesPrunedByListScheduling() > 0);

		// Verbosity 2 prints pruning counts to standard output, captured here.
		String counts = output(() -> solve("AStarScheduler", "ELSStateSpace", FORK_JOIN, "3", "-v", "2", "-pruneES", "-normHighProc"));
		// (?s) lets the dots cross line breaks, and [1-9] requires each named count to be nonzero.
		assertTrue(counts.matches("(?s).*equivalentSchedules [1-9].*normHighProc [1-9].*"), counts);
		counts = output(() -> solve("AStarScheduler", "AOStateSpace", FORK_JOIN, "3", "-v", "2", "-nodeEquivalence", "-fixedOrder"));
		// Brackets and parentheses are escaped so they match literally in the printed counts.
		assertTrue(counts.matches("(?s).*2\\[2\\]\\(4\\);3\\[3\\];6\\[6\\].*identicalTasks [1-9].*fixedOrder [1-9].*"), counts);
	}

	@Test
	@Timeout(60)
	void timeoutEndsTheSearch(@TempDir Path dir) throws IOException {
		StringBuilder dot = new StringBuilder("digraph g {");
		for (int i = 0; i < 18; i++) {
			// Weights are 3 + (i * 7) % 5, so they lie between 3 and 7; task 1, for example,
			// weighs 3 + 2 = 5.
			dot.append(" t").append(i).append(" [Weight=").append(3 + i * 7 % 5).append("];");
		}
		for (int i = 1; i < 18; i++) {
			// Task i's parent is i / 3, a tree where t0 has children t1 and t2 and each later task
			// up to three; edge weights are i % 4.
			dot.append(" t").append(i / 3).append(" -> t").append(i).append(" [Weight=").append(i % 4).append("];");
		}
		Path graph = write(dir, "Big.dot", dot + " }");
		for (String scheduler : new String[] {"AStarScheduler", "IDAStarScheduler", "RBFSScheduler", "SMAStarScheduler"}) {
			// A one-element array holds the solver because a lambda can only assign through an
			// effectively final reference.
			Solver[] solver = new Solver[1];
			// Standard error is captured to check the time-limit message.
			String errors = errors(() -> solver[0] = solve(scheduler, "ELSStateSpace", graph.toString(), "4", "-timeout", "100"));
			assertEquals(Solver.SolverStatus.TIMEOUT, solver[0].getStatus(), scheduler);
			assertTrue(errors.contains("Time limit exceeded"));
		}
		// still in the allocation phase, where the other threads wait
		assertEquals(Solver.SolverStatus.TIMEOUT, solve("parallel.SingleQueueParallelScheduler", "AOStateSpace", graph.toString(), "4",
				"-threads", "2", "-timeout", "100").getStatus());
	}

	@Test
	void testScriptWritesItsRow() throws IOException {
		// The script writes its result to a fixed path, read and then deleted.
		File lastResult = new File(TestScript.lastResultFilePath);
		TestScript.runTest(new String[] {"AStarScheduler", "AOStateSpace", JOIN, "3", "-aoDefaults"});
		String row = Files.readString(lastResult.toPath()).trim();
		lastResult.delete();
		// The row must name the Join graph with 7 tasks, a decimal, four integers, length 15 and
		// SUCCESS.
		assertTrue(row.matches("Join,7,[0-9.]+,\\d+,\\d+,\\d+,\\d+,15,SUCCESS"), row);
	}

	/**
	 * Concatenates the arrays in the order given.
	 */
	public static String[] join(String[]... parts) {
		List<String> all = new ArrayList<>();
		for (String[] part : parts) {
			all.addAll(Arrays.asList(part));
		}
		return all.toArray(new String[0]);
	}

	static Path write(Path dir, String name, String content) throws IOException {
		// Returns the path of the written file so it can be passed straight on as an argument.
		return Files.writeString(dir.resolve(name), content);
	}

	/**
	 * The finally block restores System.out even if the run throws, so later tests still print
	 * normally.
	 */
	static String output(Runnable run) {
		PrintStream out = System.out;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		System.setOut(new PrintStream(captured));
		try {
			run.run();
		} finally {
			System.setOut(out);
		}
		return captured.toString();
	}

	/**
	 * Same as output, but for System.err.
	 */
	static String errors(Runnable run) {
		PrintStream err = System.err;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		System.setErr(new PrintStream(captured));
		try {
			run.run();
		} finally {
			System.setErr(err);
		}
		return captured.toString();
	}
}
