/*
 * Writes a finished schedule to a file in one of two formats. generateDuplicationOutputFile writes
 * plain text with one "index,processor,start" line per scheduled entry. generateOutputFile writes
 * a GXL document whose graph-level attributes carry run statistics and whose nodes and edges
 * mirror the input task graph. The gxlGraph field is assigned at the start of generateOutputFile
 * and filled by addTask and addEdge, so those helpers depend on that assignment happening first.
 */
package eltaria.common;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

import net.sourceforge.gxl.GXLDocument;
import net.sourceforge.gxl.GXLEdge;
import net.sourceforge.gxl.GXLGraph;
import net.sourceforge.gxl.GXLInt;
import net.sourceforge.gxl.GXLNode;
import net.sourceforge.gxl.GXLString;

import solrebex.schedule.CommEdge;
import solrebex.schedule.ScheduledTask;
import solrebex.schedule.TaskVertex;

public class OutputGenerator {

	/**
	 * Replaced on every generateOutputFile call; addTask and addEdge append to whichever graph was
	 * assigned last.
	 */
	private GXLGraph gxlGraph;

	/**
	 * Creates an output file from a DuplicationSchedule. Log is NOT produced
	 */
	public void generateDuplicationOutputFile(AlgoParameters parameters, solrebex.schedule.Schedule dupSchedule) {
		StringBuilder sb = new StringBuilder();
		// Entries come back as raw Objects and are cast; task 3 on processor "p1" starting at 12
		// gives the line "3,p1,12", and a task found in several entries yields several lines.
		for (Object sto : dupSchedule.taskSchedules()) {
			ScheduledTask st = (ScheduledTask) sto;
			int id = st.task().index();
			String proc = st.processor().id();
			int startTime = st.startTime();
			sb.append(id + "," + proc + "," + startTime + "\n");
		}
		String outputString = sb.toString();

		// Passing false to FileWriter overwrites any existing file; an IOException is only
		// printed, and the text is still echoed to stdout below.
		try (PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(parameters.outputFilename, false)))) {
			out.println(outputString);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		System.out.println(outputString);

	}

	/**
	 * Creates an output file from a completed schedule, including some statistics
	 * from the algorithm (passed via the log object).
	 */
	public void generateOutputFile(AlgoParameters parameters, Schedule schedule, Log log, int timeToSchedule) {
		GXLDocument document = new GXLDocument();
		gxlGraph = new GXLGraph(parameters.inputTaskGraph.name());

		gxlGraph.setAttr("TargetSystem", new GXLString(parameters.targetSystem.getId()));
		gxlGraph.setAttr("NumberOfTasks", new GXLInt(schedule.getNoOfTasksScheduled()));
		gxlGraph.setAttr("GraphType", new GXLString(parameters.dagStructure.getShortName()));
		gxlGraph.setAttr("Total schedule length", new GXLInt(schedule.getScheduleLength()));
		gxlGraph.setAttr("Total sequential time", new GXLInt(parameters.inputTaskGraph.getTotalComputationCost()));
		gxlGraph.setAttr("Total idle time", new GXLInt(schedule.getIdleTime()));
		gxlGraph.setAttr("Total states created", new GXLInt(log.getTotalStatesCreated()));
		gxlGraph.setAttr("Pruned using list schedule length", new GXLInt(log.getStatesPrunedByListScheduling()));
		gxlGraph.setAttr("Duplicate states", new GXLInt(log.getDuplicateStates()));
		gxlGraph.setAttr("States removed from OPEN", new GXLInt(log.getStatesRemovedFromOpen()));
		gxlGraph.setAttr("Max states in OPEN", new GXLInt(log.getMaxStatesInOpen()));
		gxlGraph.setAttr("Time to schedule (ms)", new GXLInt(timeToSchedule));
		gxlGraph.setAttr("Modes", new GXLString(parameters.getMode()));

		// Every task of the input graph becomes a node, and its schedule data is looked up by task
		// index.
		for (TaskVertex t : parameters.inputTaskGraph.tasks()) {
			addTask(t, schedule);
		}

		// GXL edges refer to nodes by task name, so these names must match the node ids created in
		// addTask.
		for (CommEdge<TaskVertex> e : parameters.inputTaskGraph.edges()) {
			addEdge(e);
		}

		document.getDocumentElement().add(gxlGraph);
		try {
			// A write failure is reported on stderr and not rethrown, so the caller cannot tell
			// whether the file exists.
			document.write(new File(parameters.outputFilename));
		} catch (IOException ioe) {
			System.err.println("Error while writing to file: " + ioe);
		}
	}

	private void addEdge(CommEdge<TaskVertex> e) {
		GXLEdge edge = new GXLEdge(e.from().name(), e.to().name());
		edge.setAttr("Weight", new GXLInt(e.weight()));
		gxlGraph.add(edge);
	}

	private void addTask(TaskVertex t, Schedule s) {
		GXLNode n = new GXLNode(t.name());
		n.setAttr("Start time", new GXLInt(s.getTaskStartTime(t.index())));
		n.setAttr("Weight", new GXLInt(t.weight()));
		// Finish time is derived as start plus weight, e.g. start 5 and weight 3 give 8.
		n.setAttr("Finish time", new GXLInt(s.getTaskStartTime(t.index()) + t.weight()));
		n.setAttr("Processor", new GXLInt(s.getProcessorAllocation(t.index())));
		gxlGraph.add(n);
	}
}
