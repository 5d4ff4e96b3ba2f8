/*
 * Checks the argument handling of the solver's main method by starting it in a separate JVM and
 * reading its combined output and exit code. run builds the java command from the running JVM's
 * home and class path, so the child sees the same classes as the tests, and waits for the process
 * to end before the output is read. Each test then asserts on the exit value and on text in the
 * output.
 */
package eltaria.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The mistakes Solver.main checks for, run as a program of its own */
class CommandLineTest {

	/**
	 * Merging stderr into stdout lets one stream carry both usage text and exception messages.
	 */
	static Process run(String... args) throws IOException, InterruptedException {
		List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + File.separator + "bin"
				+ File.separator + "java", "-cp", System.getProperty("java.class.path"), Solver.class.getName()));
		command.addAll(Arrays.asList(args));
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		process.waitFor();
		return process;
	}

	static String output(Process process) throws IOException {
		// Reads everything the finished process wrote, decoded with the platform default charset.
		return new String(process.getInputStream().readAllBytes());
	}

	@Test
	void tooFewArgumentsPrintTheUsage() throws Exception {
		// Three positional arguments, one short of the four required.
		String output = output(run("AStarScheduler", "AOStateSpace", SolverTest.RANDOM));
		assertTrue(output.contains("Not enough arguments."), output);
		assertTrue(output.contains("SCHEDULER STATE_SPACE TASK_GRAPH_FILE TARGET_SYSTEM [OPTIONS]"), output);
		assertTrue(output.contains("-allowDuplication"), output);
	}

	@Test
	void theFourPositionalArgumentsAreEnough() throws Exception {
		// An exit value of 0 shows that the four positional arguments alone are enough to run.
		Process process = run("AStarScheduler", "AOStateSpace", SolverTest.RANDOM, "2");
		String output = output(process);
		assertEquals(0, process.exitValue(), output);
		assertFalse(output.contains("Not enough arguments."), output);
	}

	@Test
	void unknownSchedulerOrStateSpaceIsNamed() throws Exception {
		// Each pair has exactly one unknown name, so each branch of the creation failure is tried
		// in turn.
		for (String[] names : new String[][] {{"NoScheduler", "AOStateSpace"}, {"AStarScheduler", "NoStateSpace"}}) {
			Process process = run(names[0], names[1], SolverTest.RANDOM, "2", "-v", "1");
			String output = output(process);
			// Exit value 1 is expected when the scheduler or state space class cannot be created.
			assertEquals(1, process.exitValue());
			assertTrue(output.contains("ClassNotFoundException: eltaria.") && output.contains("could not be created"), output);
		}
	}
}
