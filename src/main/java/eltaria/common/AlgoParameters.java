package eltaria.common;

import java.io.File;
import java.text.DecimalFormat;

import org.kohsuke.args4j.Argument;
import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;

import solrebex.graphGenerator.GXLGraphGenerator;
import solrebex.graphGenerator.graphReaders.DotReader;
import solrebex.schedule.CommEdge;
import solrebex.schedule.TaskGraph;
import solrebex.schedule.TaskVertex;

/**
 * Command-line configuration for one scheduling run, filled in by args4j. The constructor also
 * loads the task graph and classifies it, so every public field is ready once it returns.
 */
public class AlgoParameters {

    /* Positional Arguments */
    /**
     * The name of the scheduling algorithm scheduler to use
     */
    @Argument(index = 0, usage = "", required = true)
    public String schedulerName;
    /**
     * The name of the state space to use for the scheduler
     */
    @Argument(index = 1, usage = "", required = true)
    public String stateSpaceName;
    /**
     * The name of the input task graph file.
     */
    @Argument(index = 2, usage = "", required = true)
    public String graphFilename;
    /**
     * Name for the output schedule
     */
    @Option(name = "-o", usage = "Desired path to write schedule output file.")
    public String outputFilename;
    /**
     * The graph to be scheduled.
     */
    public TaskGraph<TaskVertex, CommEdge<TaskVertex>> inputTaskGraph;
    /**
     * The target system on which the task graph is to be scheduled.
     */
    public TargetSystem targetSystem;
    /**
     * Structure of input DAG
     */
    public DagStructure dagStructure;
    /**
     * A heuristic solution for this task graph and target system.
     */
    public Solution heuristicSchedule;
    /**
     * The schedule length of the heuristic solution
     */
    public int heuristicSL;
    /**
     * The number of processors in the target system that this task graph
     * is to be scheduled to.
     */
    public int nOfProcs;

    /**
     * Reads the target system either as a number of homogeneous processors or from a file path.
     */
    @Argument(index = 3, usage = "", required = true)
    public void setTargetSystem(String targetSystemInput) {
        // An integer argument means that many homogeneous processors, e.g. "4" gives four. Any
        // other string is read as a path to a target system file.
        try {
            int numProcs = Integer.parseInt(targetSystemInput);
            this.targetSystem = new TargetSystem(numProcs);
        } catch (NumberFormatException e) {
            this.targetSystem = TargetSystem.readFromFile(targetSystemInput);
        }
        // Kept in step with the target system here because args4j calls this setter while parsing.
        // Later code reads nOfProcs, not targetSystem.
        this.nOfProcs = targetSystem.getNumProcs();
    }

    /* Scheduler options */
    /**
     * Prune isomorphic processor checks
     */
    @Option(name = "-pi", usage = "prune isomorphic processors (ELS) - homogeneous processors only")
    public boolean pruneIsomorphicProcessors;
    /**
     * normalise processor
     */
    @Option(name = "-norm", usage = "normalise processors (ELS) - homogeneous processors only")
    public boolean pruneNormaliseProcessors;
    /**
     * node equivalence
     */
    @Option(name = "-nodeEquivalence", usage = "prune equivalent tasks")
    public boolean pruneEquivalentTasks;
    /**
     * equivalent schedules
     */
    @Option(name = "-pruneES", usage = "prune equivalent schedules")
    public boolean pruneEquivalentSchedules;
    /**
     *  fixed order expansion
     */
    @Option(name = "-fixedOrder", usage = "fixed order pruning")
    public boolean pruneFixedOrderExpansion;
    /**
     *  node equivalence when processors available
     */
    @Option(name = "-nodeEqualProc", usage = "prune equivalent tasks processors")
    public boolean pruneEquivalentTasksProcessors;
    /**
     * normalise the highest processor
     */
    @Option(name = "-normHighProc", usage = "prune normalise highest processor")
    public boolean pruneNormaliseHighestProcessor;
    /**
     * DRT F calculation
     */
    @Option(name = "-drt", usage = "DRT f-value (ELS)")
    public boolean fvalueDRT;
    /**
     * paper F calculation
     */
    @Option(name = "-paperF", usage = "paper f-value (ELS)")
    public boolean fvaluePaper;
    /**
     * use new f-val
     */
    @Option(name = "-useNewF", usage = "new f-value (ELS)")
    public boolean fvalueNew;
    /**
     * EST F calculation
     */
    @Option(name = "-est", usage = "EST f-value (ELS)")
    public boolean fvalueEST;
    /**
     * EST partial F calculation
     */
    @Option(name = "-estPartial", usage = "EST partial f-value (ELS)")
    public boolean fvalueESTPartial;
    /**
     * use closed list
     */
    @Option(name = "-closed", usage = "use closed list (if scheduler permits)")
    public boolean useClosedList;
    /**
     * use partial expansion in ELS
     */
    @Option(name = "-partial", usage = "use partial expansion (if statespace permits)")
    public boolean usePartialExpansion;

    /* State Space options */
    /**
     * Set to true if the ready list should be sorted
     */
    @Option(name = "-sortreadylist", usage = "sort ready list")
    public boolean optSortedReadyList;
    /**
     * use topological ordering in renumbering task indices
     */
    @Option(name = "-topoOrderedTasks", usage = "topologically order task indices")
    public boolean useTopoOrderedTasks;

    /* Ordering options */
    /**
     * Prune schedules longer than the initial bestSchedule. deprecated
     */
    @Option(name = "-bestSLOpt", usage = "heuristic schedule pruning. DEPRECATED")
    public boolean optBestSL;
    /**
     * Prune schedules longer than the initial bestSchedule.
     */
    @Option(name = "-bestSLOpt2", usage = "updated heuristic schedule pruning")
    public boolean optBestSL2;
    /**
     * deprecated
     */
    @Option(name = "-ls", usage = "use list schedule heuristic. DEPRECATED")
    public boolean optLS;
    /**
     * Set to true if the ready list should be sorted by task index
     */
    @Option(name = "-sortreadylistIndex", usage = "sorted ready list index")
    public boolean optSortedReadyListIndex;
    /**
     * Set to start expansion with join tasks (or last entry task)
     */
    @Option(name = "-reverseJoin", usage = "reverse join and in-tree graphs")
    public boolean reverseJoin;

    /* Common options to all task graph scheduling problems */
    /**
     * Verbose mode
     */
    @Option(name = "-v", usage = "output verbosity level: 1-3")
    public int verbose = 0;
    /**
     * debug mode
     */
    @Option(name = "-debug", usage = "debug mode")
    public boolean debug;
    /**
     * timeout in milliseconds
     */
    @Option(name = "-timeout", usage = "time limit for solver")
    public int timeout = 600000;

    /**
     * Number of threads
     */
    @Option(name = "-threads", usage = "number of threads for parallel scheduler")
    public int numThreads = 1;
    @Option(name = "-workStealing", usage = "use work stealing (if scheduler permits)")
    public boolean workStealing;
    /**
     * args4j rejects -logStealing unless -workStealing is also given.
     */
    @Option(name = "-logStealing", usage = "log work stealing events", depends = {"-workStealing"})
    public boolean logStealing;

    /* AllocationOrdering Options */
    @Option(name = "-orderingEdges", usage = "use ordering edges in AO")
    public boolean useOrderingEdges;
    @Option(name = "-fValueHistory", usage = "Log when new f-values are reached")
    public boolean fValueHistory;
    @Option(name = "-critPathWithLoad", usage = "use crit path with load bound for alloc (AO)")
    public boolean critPathWithLoad;
    @Option(name = "-loadWithBothLevels", usage = "use proc load with top and bottom levels for alloc (AO)")
    public boolean loadWithBothLevels;
    @Option(name = "-loadWithAllIdle", usage = "use proc load with all idle times for alloc (AO)")
    public boolean loadWithAllIdle;
    @Option(name = "-useHeuristicSuite", usage = "use full suite of heuristics to find upper bound - not compatible with duplication or heterogeneous processors")
    public boolean useHeuristicSuite;
    @Option(name = "-allowDuplication", usage = "allow tasks to be duplicated in AO")
    public boolean allowDuplication;
    @Option(name = "-improveSchedule", usage = "attempt to improve a given schedule")
    public boolean improveSchedule;

    /* Default option presets */
    @Option(name = "-aoDefaults", usage = "Set default options for running with AO")
    public void setAODefaults(boolean setAODefaults) {
        // The preset only switches options on and never clears them. Giving both -aoDefaults and
        // -elsDefaults yields the union of the two sets, and no flag can turn a preset option off.
        if (setAODefaults) {
            this.pruneEquivalentTasks = true;
            this.pruneFixedOrderExpansion = true;
            this.optBestSL2 = true;
            this.reverseJoin = true;
            this.useTopoOrderedTasks = true;
            this.useOrderingEdges = true;
            this.loadWithAllIdle = true;
        }
    }
    @Option(name = "-elsDefaults", usage = "Set default options for running with ELS")
    public void setELSDefaults(boolean setELSDefaults) {
        if (setELSDefaults) {
            this.pruneIsomorphicProcessors = true;
            this.pruneNormaliseProcessors = true;
            this.pruneEquivalentTasks = true;
            this.pruneEquivalentSchedules = true;
            this.pruneFixedOrderExpansion = true;
            this.optBestSL2 = true;
            this.fvalueDRT = true;
            this.fvalueNew = true;
            this.reverseJoin = true;
            this.useTopoOrderedTasks = true;
            this.optSortedReadyListIndex = true;
            this.usePartialExpansion = true;
            this.useClosedList = true;
        }
    }

    /**
     * Parses the arguments and reads the graph named by the third positional argument. Exits the
     * JVM with status 1 on any command-line error.
     */
    public AlgoParameters(String[] args) {

        CmdLineParser parser = new CmdLineParser(this);

        try {
            // Fewer than four arguments are rejected before parsing, so the user gets the same
            // usage text as for any other parse error.
            if (args.length < 4)
                throw new CmdLineException(parser, "Not enough arguments.");
            parser.parseArgument(args);
        } catch (CmdLineException e) {
            // if there's a problem in the command line,
            // you'll get this exception. this will report
            // an error message.
            System.err.println(e.getMessage());
            // The positional-argument help comes first, then args4j's generated option list.
            System.err.print(helpString());
            // print the list of available options
            parser.printUsage(System.err);
            System.err.println();
            // Exiting here means the graph is never read with null positional fields.
            System.exit(1);
        }

        /* Read the input task graph */
        if (graphFilename.endsWith(".gxl")) {
            // The extension test is case-sensitive, so "graph.GXL" reaches the exception below.
            inputTaskGraph = GXLGraphGenerator.generate(new File(graphFilename));
        } else if (graphFilename.endsWith(".dot")) {
            // Unchecked cast; a graph of another element type only fails later, when its vertices
            // or edges are used.
            inputTaskGraph = (TaskGraph<TaskVertex, CommEdge<TaskVertex>>) DotReader.read(new File(graphFilename));
        } else {
            throw new IllegalArgumentException("Task graph " + graphFilename + " is neither a .gxl nor a .dot file");
        }

        // Classification uses the graph's internal name, not the file name.
        this.dagStructure = classifyDAGstructure(inputTaskGraph);

    }

    /**
     * Print help string
     */
    public String helpString() {
        // Only the positional arguments are described here. The options are printed by the parser
        // from their annotations.
        String helpString = "Usage:\n"
                + "java <java_options> SCHEDULER STATE_SPACE TASK_GRAPH_FILE TARGET_SYSTEM [OPTIONS]\n\n"
                + "SCHEDULER: class name of scheduler to use\n"
                + "STATE_SPACE: class name of state space to use\n"
                + "TASK_GRAPH_FILE: Name of the input task graph (DAG)\n"
                + "TARGET_SYSTEM: target system on which to schedule the input graph (INTEGER number of homogeneous processors or STRING path to dot format file\n"
                + "\n";
        /** Note the options are printed out using a Java reflection **/
        return helpString;
    }

    public void printMode() {
        // Prints only at verbosity 2 or higher.
        if (verbose > 1)
            System.out.println(getMode());

    }

    /**
     * Provides a string representing the options set in the scheduling problem
     */
    public String getMode() {
        String modes = "";

        // The timeout is shown unless it equals Integer.MAX_VALUE, so the default of 600000 shows
        // as "600000ms; ".
        if (timeout < Integer.MAX_VALUE)
            modes += timeout + "ms; ";
        if (useClosedList)
            modes += "CLOSED list, ";
        if (usePartialExpansion)
            modes += "partial expansion, ";
        if (useTopoOrderedTasks)
            modes += "topo-ordered tasks, ";

        // Each section is appended after the previous one's trailing ", ", giving for example
        // "600000ms; CLOSED list, ; Pruning: task equivalence, ".
        modes += "; Pruning: ";
        if (pruneIsomorphicProcessors)
            modes += "processor isomorphism, ";
        if (pruneNormaliseProcessors)
            modes += "processor normalisation, ";
        if (pruneEquivalentTasks)
            modes += "task equivalence, ";
        if (pruneEquivalentTasksProcessors)
            modes += "reduce procs for equivalent tasks, ";
        if (pruneFixedOrderExpansion)
            modes += "fixed order ready list, ";
        if (pruneNormaliseHighestProcessor)
            modes += "normalise highest proc, ";
        if (pruneEquivalentSchedules)
            modes += "equivalent schedule, ";

        modes += "; F-value: ";
        if (fvalueNew)
            modes += "new, ";
        if (fvaluePaper)
            modes += "paper, ";
        if (fvalueDRT)
            modes += "DRT, ";
        if (fvalueEST)
            modes += "EST, ";
        if (fvalueESTPartial)
            modes += "partial EST, ";

        modes += "; Optimisation: ";
        if (optSortedReadyList) //todo work with optSortedReadyListIndex too
            modes += "sort ready list, ";
        if (optLS)
            modes += "list scheduling, ";
        if (optBestSL)
            modes += "best schedule length (SL) optimisation, ";
        if (optBestSL2)
            modes += "best schedule length (SL) optimisation on equal, ";
        return modes;
    }

    /**
     * Returns a comma-separated summary of the common task graph parameters.
     */
    public String commonOutput() {
        // Two fixed decimals, e.g. a density of 0.5 prints as "0.50".
        final DecimalFormat df = new DecimalFormat("0.00");

        String output = "";
        // Fixed column order for CSV rows: name, structure, tasks, density, CCR, max out-degree,
        // weight type, total cost, critical path, heuristic SL, processors. Every value, including
        // the last, ends with a comma.
        output += inputTaskGraph.name() + ",";
        // Appends the enum constant name, e.g. "FORK_JOIN", not its short name.
        output += dagStructure + ",";
        output += inputTaskGraph.sizeTasks() + ",";
        output += df.format(inputTaskGraph.density()) + ",";
        output += df.format(inputTaskGraph.getCCR()) + ",";
        output += inputTaskGraph.getMaxOutDegree() + ",";

        // The weight type is inferred from the graph name's suffix only.
        if (inputTaskGraph.name().endsWith("Unit")) {
            output += "Unit,";
        } else if (inputTaskGraph.name().endsWith("Random")) {
            output += "Random,";
        } else {
            output += "Unknown,";
        }
        output += inputTaskGraph.getTotalComputationCost() + ",";
        output += inputTaskGraph.getCriticalPathValue() + ",";

        output += heuristicSL + ",";

        output += nOfProcs + ",";
        return output;
    }

    /**
     * Returns a verbose summary of the common scheduling problem parameters as a string
     */
    public String commonOutputVerbose() {
        final DecimalFormat df = new DecimalFormat("0.00");

        String weightType = "Unknown";
        if (inputTaskGraph.name().endsWith("Unit")) {
            weightType = "Unit";
        } else if (inputTaskGraph.name().endsWith("Random")) {
            weightType = "Random";
        }

        String output =
                "\ngraph: " + inputTaskGraph.name() +
                        "\n#procs: " + nOfProcs +
                        "\ntasks: " + inputTaskGraph.sizeTasks() + ", edges: " + inputTaskGraph.sizeEdges() +
                        ", density: " + df.format(inputTaskGraph.density()) +
                        ", max out-degree: " + inputTaskGraph.getMaxOutDegree() +
                        ", CCR: " + df.format(inputTaskGraph.getCCR()) +
                        ", weightType: " + weightType +
                        "\nheuristic sL: " + heuristicSL +
                        ", cp length: " + inputTaskGraph.getCriticalPathValue() +
                        ", computation cost per proc: " + df.format(inputTaskGraph.getTotalComputationCost() / nOfProcs) +
                        " (total " + inputTaskGraph.getTotalComputationCost() + ")" +
                        "\n";

        return output;
    }

    /**
     * Returns a summary of all the identical task groups in the input DAG
     */
    public String identicalTaskGroupsOutput(){
        String output = "No identical tasks\n";
        // Identical tasks are linked by virtual edges. Without any, the default text is returned.
        if (inputTaskGraph.allVirtualEdgesIterator().hasNext()) {
            Iterable<TaskVertex> tasks = inputTaskGraph.tasks();
            output = "Identical task groups are:\n--------------------------\n";
            for (TaskVertex t : tasks) {
                // if entry task of a group of identical tasks
                if (inputTaskGraph.virtualOutDegree(t) > 0 && inputTaskGraph.virtualInDegree(t) == 0) {
                    // The weight is printed only for the head, since all tasks in a group are
                    // identical.
                    output += t.name() + "[" + t.index() + "](" + t.weight() + ")";
                    // find the other group members
                    TaskVertex nextInLine = inputTaskGraph.virtualChildren(t).next();
                    while (nextInLine != null) {
                        output += ";" + nextInLine.name() + "[" + nextInLine.index() + "]";

                        // The chain ends at the first member with no virtual child.
                        if (inputTaskGraph.virtualOutDegree(nextInLine) > 0)
                            nextInLine = inputTaskGraph.virtualChildren(nextInLine).next();
                        else
                            nextInLine = null;
                    }
                    output += "\n";
                }
            }
        }
        return output;
    }

    /**
     * Lists classifications of DAG structures we are interested in.
     */
    public enum DagStructure {
        /**
         * toString gives the constant name, e.g. "FORK_JOIN". getShortName gives "Fork_Join".
         */
        INDEPENDENT("Independent"),
        FORK_JOIN("Fork_Join"),
        FORK("Fork"),
        JOIN("Join"),
        IN_TREE("InTree"),
        OUT_TREE("OutTree"),
        RANDOM("Random"),
        SERIES_PARALLEL("SeriesParallel"),
        PIPELINE("Pipeline"),
        STENCIL("Stencil"),
        UNKNOWN("Unknown");

        private final String shortName;

        DagStructure(String shortName) {
            this.shortName = shortName;
        }

        public String getShortName() {
            return this.shortName;
        }
    }

    /**
     * Classify the DAG structure of the input graph by its name prefix.
     */
    public DagStructure classifyDAGstructure(TaskGraph input) {
        // A name that matches no prefix stays UNKNOWN.
        DagStructure dagStructure = DagStructure.UNKNOWN;

        // Order matters: "Fork_Join" is tested before "Fork" because names starting with
        // "Fork_Join" also start with "Fork". Matching is case-sensitive.
        if (input.name().startsWith("Independent")) {
            dagStructure = DagStructure.INDEPENDENT;
        } else if (input.name().startsWith("Fork_Join")) {
            dagStructure = DagStructure.FORK_JOIN;
        } else if (input.name().startsWith("Fork")) {
            dagStructure = DagStructure.FORK;
        } else if (input.name().startsWith("Join")) {
            dagStructure = DagStructure.JOIN;
        } else if (input.name().startsWith("InTree")) {
            dagStructure = DagStructure.IN_TREE;
        } else if (input.name().startsWith("OutTree")) {
            dagStructure = DagStructure.OUT_TREE;
        } else if (input.name().startsWith("Random")) {
            dagStructure = DagStructure.RANDOM;
        } else if (input.name().startsWith("SeriesParallel")) {
            dagStructure = DagStructure.SERIES_PARALLEL;
        } else if (input.name().startsWith("Pipeline")) {
            dagStructure = DagStructure.PIPELINE;
        } else if (input.name().startsWith("Stencil")) {
            dagStructure = DagStructure.STENCIL;
        }

        return dagStructure;
    }
}
