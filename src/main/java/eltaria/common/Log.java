/*
 * Collects search statistics for one run: counters bumped by the search, work-stealing events with
 * their time and reason, and a history of rising f-values. Per-thread logs can be made with the
 * copy constructor and merged back with combine, which adds counters and appends stealing records.
 * The print methods write progress and final results to standard output at a detail set by the
 * verbose level. printResultStats may also write the f-value history and the stealing data to
 * files.
 */
package eltaria.common;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import eltaria.statespaces.SchedulingStateSpace;
import eltaria.visualisation.SunburstVisualiser;

import solrebex.schedule.CommEdge;
import solrebex.schedule.TaskGraph;
import solrebex.schedule.TaskVertex;

public class Log {

    //==================== Variables to track for every run ========================================

    private int verboseLevel = 0;
    private int totalStatesCreated = 0; // The total no. of states created in the run
    private int statesPrunedByListScheduling = 0; //states pruned by this rule
    private int duplicateStates = 0; //no of times a state was already created
    private int statesRemovedFromOpen = 0; // how many open states were removed
    private int maxStatesInOpen = 0;
    private int statesPrunedByEquivalentSchedule = 0; // state has equivalent schedules
    private int statesPrunedByIdenticalTasks = 0; //states prunes by identical task pruning
    private int statesWithFixedOrder = 0;
    private int lateSwapEquSchedule = 0;
    private int statesPrunedByNormalisedHighestProc = 0;
    private int statesPrunedBecauseInvalid = 0;
    /**
     * Index 0 counts first-phase states, reported as A states, and index 1 counts second-phase
     * states, reported as O states; any other phase throws.
     */
    private int[] statesCreatedPerPhase;

    private int timesWorkStolen = 0;

    /**
     * Parallel lists: entry i of each belongs to the same stealing event.
     */
    private List<Integer> workStealTimestamps;
    private List<Integer> workStealReasons;

    /**
     * Running output prints whenever the total reaches the barrier, which then rises by one
     * stride.
     */
    private final int stateStride = 25000;
    private int stateNoBarrier = stateStride;

    public final FValueHistory fValueHistory;
    public final SunburstVisualiser sunburstVisualiser;
    public static final int SUNBURST_THRESHOLD = 1000;

    public final AlgoParameters parameters;

    public Log(SchedulingStateSpace problem){
        this.parameters = problem.parameters;
        this.verboseLevel = problem.parameters.verbose;
        this.statesCreatedPerPhase = new int[2]; //two phases
        this.workStealTimestamps = new ArrayList<>();
        this.workStealReasons = new ArrayList<>();
        this.sunburstVisualiser = new SunburstVisualiser(SUNBURST_THRESHOLD);
        this.fValueHistory = new FValueHistory();
    }

    /**
     * Counters and lists are copied, but the visualiser and fValueHistory are shared with the
     * source. The shared history is an inner instance of the source log, so it keeps reading the
     * source's totalStatesCreated, not this copy's.
     */
    public Log(Log toCopy){
        this.parameters = toCopy.parameters;
        this.stateNoBarrier = toCopy.stateNoBarrier;
        this.verboseLevel = toCopy.verboseLevel;
        this.totalStatesCreated = toCopy.totalStatesCreated;
        this.statesPrunedByListScheduling = toCopy.statesPrunedByListScheduling;
        this.duplicateStates = toCopy.duplicateStates;
        this.statesRemovedFromOpen = toCopy.statesRemovedFromOpen;
        this.maxStatesInOpen = toCopy.maxStatesInOpen;
        this.statesPrunedByEquivalentSchedule = toCopy.statesPrunedByEquivalentSchedule;
        this.statesPrunedByIdenticalTasks = toCopy.statesPrunedByIdenticalTasks;
        this.statesWithFixedOrder = toCopy.statesWithFixedOrder;
        this.lateSwapEquSchedule = toCopy.lateSwapEquSchedule;
        this.statesPrunedByNormalisedHighestProc = toCopy.statesPrunedByNormalisedHighestProc;
        this.statesPrunedBecauseInvalid = toCopy.statesPrunedBecauseInvalid;
        this.statesCreatedPerPhase = Arrays.copyOf(toCopy.statesCreatedPerPhase, toCopy.statesCreatedPerPhase.length);
        this.timesWorkStolen = toCopy.timesWorkStolen;
        this.workStealTimestamps = new ArrayList<>(toCopy.workStealTimestamps);
        this.workStealReasons = new ArrayList<>(toCopy.workStealReasons);
        this.sunburstVisualiser = toCopy.sunburstVisualiser;
        this.fValueHistory = toCopy.fValueHistory;
    }

    /**
     * Adds each counter and appends the stealing records; stateNoBarrier, the verbose level and
     * the f-value history stay as they are.
     */
    public void combine(Log toCombine){
        this.totalStatesCreated += toCombine.totalStatesCreated;
        this.statesPrunedByListScheduling += toCombine.statesPrunedByListScheduling;
        this.duplicateStates += toCombine.duplicateStates;
        this.statesRemovedFromOpen += toCombine.statesRemovedFromOpen;
        // Peaks are added as well, so the result is the sum of the logs' maxima, not the largest
        // single open size.
        this.maxStatesInOpen += toCombine.maxStatesInOpen;
        this.statesPrunedByEquivalentSchedule += toCombine.statesPrunedByEquivalentSchedule;
        this.statesPrunedByIdenticalTasks += toCombine.statesPrunedByIdenticalTasks;
        this.statesWithFixedOrder += toCombine.statesWithFixedOrder;
        this.lateSwapEquSchedule += toCombine.lateSwapEquSchedule;
        this.statesPrunedByNormalisedHighestProc += toCombine.statesPrunedByNormalisedHighestProc;
        this.statesPrunedBecauseInvalid += toCombine.statesPrunedBecauseInvalid;
        // Loops over this log's phases, so toCombine needs at least as many.
        for (int i = 0; i < this.statesCreatedPerPhase.length; i++) {
            this.statesCreatedPerPhase[i] += toCombine.statesCreatedPerPhase[i];
        }

        this.timesWorkStolen += toCombine.timesWorkStolen;
        this.workStealTimestamps.addAll(toCombine.workStealTimestamps);
        this.workStealReasons.addAll(toCombine.workStealReasons);

    }

    public void incStatesCreatedPerPhase(int phase) {
        statesCreatedPerPhase[phase]++;
    }

    public int getStatesCreatedPerPhase(int phase) {
         return statesCreatedPerPhase[phase];
    }

    public int getTimesWorkStolen() {
         return timesWorkStolen;
    }

    /**
     * Records a work stealing event together with its time and reason
     */
    public synchronized void incTimesWorkStolen(int currentTime, int reason){
        // The synchronized method keeps the counter and both lists growing together when several
        // threads report steals on one log.
        timesWorkStolen++;
        workStealTimestamps.add(currentTime);
        workStealReasons.add(reason);
    }

    public void incTotalStatesCreated(){
        totalStatesCreated++;
    }

    public int getTotalStatesCreated(){
        return totalStatesCreated;
    }

    public void incInvalidStatesPruned(){
        statesPrunedBecauseInvalid++;
    }

    public int getInvalidStatesPruned(){
        return statesPrunedBecauseInvalid;
    }

    public void incStatesRemovedFromOpen(){
        statesRemovedFromOpen++;
    }

    public int getStatesRemovedFromOpen(){
        return statesRemovedFromOpen;
    }

    public void incStatesPrunedByEquivalentSchedule(){
        statesPrunedByEquivalentSchedule++;
    }

    public void incStatesPrunedByListScheduling(){
        statesPrunedByListScheduling++;
    }

    public int getStatesPrunedByListScheduling() {
        return statesPrunedByListScheduling;
    }

    public void incStatesWithFixedOrder(){
        statesWithFixedOrder++;
    }

    public void incStatesPrunedIdenticalTasks(int numPruned) {
        statesPrunedByIdenticalTasks += numPruned;
    }

    public void incDuplicateStates(){
        duplicateStates++;
    }

    public int getDuplicateStates(){
        return duplicateStates;
    }

    public void updateMaxStatesInOpen(int currentStatesInOpen){
        // Keeps the largest size reported so far; smaller sizes leave it unchanged.
        maxStatesInOpen = Math.max(maxStatesInOpen, currentStatesInOpen);
    }

    public int getMaxStatesInOpen(){
        return maxStatesInOpen;
    }

    public void incLateSwapEquSchedule(){
        lateSwapEquSchedule++;
    }

    public void incStatesPrunedByNormalisedHighestProc(int highestProc, int noOfProcs){
        // Counts the processors above highestProc: with 4 processors and highestProc 1, 3 is
        // added.
        statesPrunedByNormalisedHighestProc += noOfProcs - highestProc;
    }

    /** Class for tracking the evolution of fValue */
    public class FValueHistory {

        /**
         * Maps the outer log's totalStatesCreated at each rise to the new highest f-value; sorted
         * keys make the file list steps in order.
         */
        private SortedMap<Integer, Integer> newFValueAtStep;
        private int highestFValue;

        public FValueHistory() {
            newFValueAtStep = new TreeMap<>();
            highestFValue = 0;
        }

        /** Records the new f-value if it is the highest so far */
        public void update(int newFValue) {
            // Only strict rises are stored, and the highest starts at 0, so repeats and values of
            // 0 or below are never recorded.
            if (newFValue > highestFValue) {
                newFValueAtStep.put(getTotalStatesCreated(), newFValue);
                highestFValue = newFValue;
            }
        }

        public void outputFHistoryFile() {
            // Adds a closing point at the current total so the history reaches the end of the run,
            // replacing any entry at that step.
            newFValueAtStep.put(getTotalStatesCreated(), highestFValue);

            // Drops the last three characters of the output name and appends f, so run.out becomes
            // run.f; a name shorter than three characters makes substring throw.
            String fileName = parameters.outputFilename.substring(0,parameters.outputFilename.length()-3)+"f";

            PrintWriter pw = null;
            try {
                pw  = new PrintWriter(new File(fileName));
                pw.println("Options: " + currentFValueOptions());
                pw.println(parameters.inputTaskGraph.name());
                for (Integer key: newFValueAtStep.keySet()) {
                    pw.println(key + "," + newFValueAtStep.get(key));
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } finally {
                if (pw != null) {
                    pw.close();
                }
            }
        }
    }

    private String currentFValueOptions() {
        String s = "";
        // Each enabled option adds its label with a trailing separator; with none enabled the
        // result is empty.
        if (parameters.critPathWithLoad) {
            s += "Crit Path With Load | ";
        }

        if (parameters.loadWithAllIdle) {
            s += "Load With All Idle | ";
        }
        if (parameters.loadWithBothLevels) {
            s += "Load With Both Levels | ";
        }
        return s;
    }

    //================= PRINTING RESULTS =============================================================

    public void printGraphInfo(AlgoParameters parameters){
         // Identical task groups are printed only when that pruning is enabled.
         if(verboseLevel > 1) {
             System.out.print(parameters.commonOutputVerbose());

             if(parameters.pruneEquivalentTasks) {
                 System.out.print(parameters.identicalTaskGroupsOutput());
             }
         }
    }

    public void printRunningOutput(int currentStatesInOpen, int tasksScheduled, int[] bestFvaluePerDepth){

        // Example: with stride 25000, totals 24999 then 60000 print at 60000 and move the barrier
        // to 50000, so the next call prints again.
        if(verboseLevel > 2 && totalStatesCreated >= stateNoBarrier) {

            char escCode = 0x1B;
            // ESC [H moves the terminal cursor to the top-left, so each update is written over the
            // previous one.
            System.out.print(String.format("%c[H", escCode));

            String output = "total " + totalStatesCreated + ",LS " + statesPrunedByListScheduling
                    + ",ES " + statesPrunedByEquivalentSchedule + ",dup " + duplicateStates + ",fix " + statesWithFixedOrder
                    + ",highProc " +  statesPrunedByNormalisedHighestProc
                    + ",from open " + statesRemovedFromOpen + ",openQ size " + currentStatesInOpen +
                    ",tasks  " + tasksScheduled ;
            System.out.print(output);

            stateNoBarrier += stateStride;

        }
    }

    public void printResultStats(AlgoParameters parameters, int optimalSL, long time, int[] bestFvaluePerDepth){

        // Above level 1 a labelled report is printed; at level 1 the same counters follow the
        // common output as one comma-separated line.
        if(verboseLevel > 1) {
            String output = "optimal SL: " + optimalSL
                    + "\nprunedByLS " + statesPrunedByListScheduling + ", duplicates " + duplicateStates
                    + ", equivalentSchedules " + statesPrunedByEquivalentSchedule
                    + ", identicalTasks " + statesPrunedByIdenticalTasks
                    + ", fixedOrder " + statesWithFixedOrder + ", normHighProc " +  statesPrunedByNormalisedHighestProc
                    + ", removedFromOpen " + statesRemovedFromOpen + ", maxInOpen " + maxStatesInOpen + "\ntotalStatesCreated:  "
                    + totalStatesCreated + ", time: " + time
                    + ", memory usage estimate: "
                    + (Runtime.getRuntime().totalMemory() / 1024 / 1024)
                    + ", A states: " + statesCreatedPerPhase[0] + " O states: " + statesCreatedPerPhase[1];

            System.out.println(parameters.commonOutputVerbose() + output);
        }
        else if(verboseLevel > 0) {

            String  output = optimalSL + "," + totalStatesCreated + "," +
                    statesPrunedByListScheduling + "," + duplicateStates +"," + statesRemovedFromOpen + "," +
                    maxStatesInOpen + "," + time + ", ," +statesPrunedByEquivalentSchedule +"," +
                    statesWithFixedOrder + "," + statesPrunedByNormalisedHighestProc ;

            System.out.println(parameters.commonOutput()  + output);
        }

        // Files are written whatever the verbose level is.
        if(parameters.fValueHistory && parameters.outputFilename != null) {
            fValueHistory.outputFHistoryFile();
        }
        if(parameters.logStealing) {
            new File("out/stealingData").mkdirs();
            // The file is overwritten on each call; each line holds the steal time as a fraction
            // of the total time, then the reason code. The floating-point division makes a time of
            // 0 give Infinity or NaN rather than throw.
            try (PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter("out/stealingData/stealTimes.txt", false)))) {
                for (int i = 0; i < workStealTimestamps.size(); i++) {
                    out.println(((double) workStealTimestamps.get(i) / time) + "," + workStealReasons.get(i));
                }
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void printFValueDepth(int fValue, int depth, AlgoParameters parameters){
    }

    public void printVerbose(int level, String output){
        // Unlike the other printers, this threshold is inclusive.
        if(verboseLevel >= level) {
            System.out.println(output);
        }
    }

    public void printOutput(TaskGraph<TaskVertex, CommEdge<TaskVertex>> taskGraph, Schedule optimal,
                            long time, int statesGenerated, int addedToOpen, String graphName, int noOfProcs,
                            int LSLength, String modes){

        System.out.println(graphName);
        System.out.println("Processors: " + noOfProcs);

        // Integer.MAX_VALUE means there is no list schedule, so its line is skipped.
        if(LSLength != Integer.MAX_VALUE) System.out.println("List schedule length: " + LSLength);

        System.out.println("States Generated: " + statesGenerated);
        System.out.println("States Added to Open: " + addedToOpen);
        System.out.println("Time to schedule: " + time + " ms");
        System.out.println("Schedule length: " + optimal.getScheduleLength());
        System.out.println("Valid: " + Validator.validateSchedule(optimal, taskGraph));
        System.out.println("Modes: " + modes);
        System.out.println("-------------------------------------------------");


        Iterable<TaskVertex> tasks = taskGraph.tasks();

        for(TaskVertex t : tasks){
            // Finish is the start plus the task's weight, with no processor speed applied.
            System.out.println("Task: " + t.name() + ", Start: " + optimal.getTaskStartTime(t.index())
                    + ", Finish: " + (optimal.getTaskStartTime(t.index()) + t.weight())
                    + ", P: " + optimal.getProcessorAllocation(t.index())
                            + ", SLVal: " + taskGraph.getBottomLevelComp(t));
        }
        System.out.println("-------------------------------------------------");
    }

    public void compareWithHeuristicSL(int bestSL, AlgoParameters parameters){

        // Prints only in debug mode, next to the heuristic length held in the parameters.
        if(parameters.debug) {
            System.out.println("LS length :" + bestSL + ", Rowan's :" + parameters.heuristicSL);
        }
    }

    public void printBestSLImproved(int diff, AlgoParameters parameters){

        // Debug-only; shows the states created so far and the given difference.
        if(parameters.debug) {
            System.out.println("\nBestSL improved " + totalStatesCreated + " sl - f-value " + diff);
        }
    }



}
