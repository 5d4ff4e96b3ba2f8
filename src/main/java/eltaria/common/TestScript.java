/*
 * Command-line driver that builds parameters from the arguments, runs one Solver and overwrites
 * lastResult.txt with a single CSV row for the run. Any exception instead replaces the file's
 * content with ERROR.
 */
package eltaria.common;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public class TestScript {

    public static final String lastResultFilePath = "lastResult.txt";

    public static void main(String[] args) {
		try {
			runTest(args);
		}
		catch (Exception e) {
			e.printStackTrace();

			File file = new File(lastResultFilePath);

			try (PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(file, false)))) {
                out.println("ERROR");
                out.close();

                // Blocks until a byte arrives on standard input or it ends, keeping the process
                // open after the error.
                System.in.read();
            }
            catch (IOException ie) {
                ie.printStackTrace();
            }

		}
	}

    public static void runTest(String[] args) {
		AlgoParameters parameters = new AlgoParameters(args);

		Solver solver = new Solver();
		solver.solve(parameters);		
		
		output(solver);
	}

    public static void output(Solver solver) {

		String graphType = solver.getLog().parameters.dagStructure.getShortName();
		String numTasks = solver.getLog().parameters.inputTaskGraph.sizeTasks() + "";
		String CCR = solver.getLog().parameters.inputTaskGraph.getCCR() + "";
		
		String status = solver.getStatus().toString();
		String statesCreated = solver.getLog().getTotalStatesCreated() + "";
        String allocStatesCreated = solver.getLog().getStatesCreatedPerPhase(0) + "";
        String orderStatesCreated = solver.getLog().getStatesCreatedPerPhase(1) + "";
		String timeTaken = solver.getTimeTaken() + "";
		String optimalSL = null;
		
		// Without SUCCESS there is no optimal solution, so the cost column falls back to
		// solver.bestFValue.
		if (solver.getStatus().equals(Solver.SolverStatus.SUCCESS))
			optimalSL = solver.getOptimalSolution().cost() + "";
		else
			optimalSL = "" + solver.bestFValue;

		// Column order is graph type, task count, CCR, total states, phase 0 states, phase 1
		// states, time taken, cost, status; the file is rewritten, not appended.
		String dataRow = graphType + "," + numTasks + "," + CCR + "," + statesCreated +
                "," + allocStatesCreated + "," + orderStatesCreated + "," + timeTaken + "," + optimalSL + "," + status;
				
		File file = new File(lastResultFilePath);

		try (PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(file, false)))) {
			out.println(dataRow);
			out.close();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}

}
