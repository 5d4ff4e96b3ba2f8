/*
 * Describes processors grouped into categories, each category with a computation speed factor,
 * plus a matrix of communication factors between categories. Processors are numbered contiguously
 * category by category, and the main constructor fills a processor-to-category table once. Speed
 * factors multiply task and edge weights, as the validator uses them, so a smaller factor is
 * faster. The smallest compute factor is cached as the fastest speed. Systems come from explicit
 * arrays, a uniform base communication speed, a single homogeneous category, or a DOT file.
 */
package eltaria.common;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.Arrays;

import org.graphstream.graph.Edge;
import org.graphstream.graph.Graph;
import org.graphstream.graph.Node;
import org.graphstream.graph.implementations.DefaultGraph;
import org.graphstream.stream.file.FileSourceDOT;

public class TargetSystem {

    private final String id;
    private final int numProcs;

    private final int numCategories;
    private final int[] procsPerCategory;
    private final int[] categoryCompSpeedFactor;
    private final int[][] interCategoryCommSpeedFactor;
    private final int[] procToCategory;
    private final int fastestCategory;
    private final int fastestProcSpeed;

    /**
     * Sums the category sizes and fills procToCategory; e.g. sizes {2,3} give numProcs 5 and
     * procToCategory {0,0,1,1,1}. Because the comparison is strict, the first category with the
     * lowest compute factor wins; with no categories, fastestCategory stays -1 and
     * fastestProcSpeed stays Integer.MAX_VALUE. validate runs only after every field is set.
     */
    public TargetSystem(String id,
                        int numCategories,
                        int[] procsPerCategory,
                        int[] categoryCompSpeedFactor,
                        int[][] interCategoryCommSpeedFactor) {
        this.id = id;
        this.numCategories = numCategories;
        this.procsPerCategory = procsPerCategory;
        this.categoryCompSpeedFactor = categoryCompSpeedFactor;
        this.interCategoryCommSpeedFactor = interCategoryCommSpeedFactor;

        int procCount = 0;

        for (int i = 0; i < procsPerCategory.length; i++) {
            procCount += procsPerCategory[i];
        }

        this.numProcs = procCount;

        procToCategory = new int[numProcs];

        int fastestCategoryCandidate = -1;
        int fastestProcSpeedCandidate = Integer.MAX_VALUE;
        int procIndex = 0;
        for (int i = 0; i < procsPerCategory.length; i++) {
            for (int j = 0; j < procsPerCategory[i]; j++) {
                procToCategory[procIndex] = i;
                procIndex++;
            }

            if (categoryCompSpeedFactor[i] < fastestProcSpeedCandidate) {
                fastestProcSpeedCandidate = categoryCompSpeedFactor[i];
                fastestCategoryCandidate = i;
            }
        }

        this.fastestCategory = fastestCategoryCandidate;
        this.fastestProcSpeed = fastestProcSpeedCandidate;
        validate();
    }

    /**
     * Gives every category pair, the diagonal included, the same communication factor baseSpeed.
     */
    public TargetSystem(String id,
                        int numCategories,
                        int[] procsPerCategory,
                        int[] categoryCompSpeedFactor,
                        int baseSpeed) {
        this(id,
                numCategories,
                procsPerCategory,
                categoryCompSpeedFactor,
                getDefaultInterCategoryCommSpeedFactor(numCategories, baseSpeed));

    }

    /**
     * One category holding all numProcs processors, with compute and communication factors of 1.
     */
    public TargetSystem(int numProcs) {
        this("Homogeneous-" + numProcs, 1, new int[]{numProcs}, new int[]{1}, 1);
    }

    private static int[][] getDefaultInterCategoryCommSpeedFactor(int numCategories, int baseSpeed) {
        int[][] interCategoryCommSpeedFactor = new int[numCategories][numCategories];
        for (int i = 0; i < interCategoryCommSpeedFactor.length; i++) {
            Arrays.fill(interCategoryCommSpeedFactor[i], baseSpeed);
        }

        return interCategoryCommSpeedFactor;
    }

    /**
     * Throws IllegalStateException unless each per-category array and each matrix row has exactly
     * numCategories entries and numProcs equals the summed category sizes.
     */
    private void validate() {
        boolean valid = true;
        if (procsPerCategory.length != numCategories ||
                categoryCompSpeedFactor.length != numCategories ||
                interCategoryCommSpeedFactor.length != numCategories) {
            valid = false;
        }

        for (int i = 0; i < interCategoryCommSpeedFactor.length; i++) {
            if (interCategoryCommSpeedFactor[i].length != numCategories) {
                valid = false;
            }
        }

        int procCount = 0;

        for (int i = 0; i < procsPerCategory.length; i++) {
            procCount += procsPerCategory[i];
        }

        if (numProcs != procCount) {
            valid = false;
        }

        if (!valid) {
            throw new IllegalStateException("Proc set state invalid.");
        }
    }

    public String getId() {
        return id;
    }


    public int getNumProcs() {
        return numProcs;
    }

    public int getNumCategories() {
        return numCategories;
    }

    public int getNumProcsInCategory(int categoryID) {
        return procsPerCategory[categoryID];
    }

    public int getFastestCategory() {
        return fastestCategory;
    }

    public int getFastestProcSpeed() {
        return fastestProcSpeed;
    }

    /**
     * Sums the sizes of all earlier categories, which is where this category's processors start;
     * with sizes {2,3}, category 1 starts at 2. An ID at or past numCategories gives -1, and a
     * negative ID gives 0.
     */
    public int getFirstProcIndexForCategory(int categoryID) {
        if (categoryID >= numCategories) {
            return -1;
        } else {
            int c = 0;
            for (int i = 0; i < categoryID; i++) {
                c += procsPerCategory[i];
            }

            return c;
        }
    }

    public int getCategoryForProcID(int procID) {
        return procToCategory[procID];
    }

    public int getCompSpeedFactorForCategory(int categoryID) {
        return  categoryCompSpeedFactor[categoryID];
    }

    public int getCommSpeedFactorForCategories(int fromCategory, int toCategory) {
        return interCategoryCommSpeedFactor[fromCategory][toCategory];
    }



    // A task not yet allocated has processor -1: the bounds take it at the fastest speed.
    public int getProcSpeed(int proc) {
        return proc < 0 ? fastestProcSpeed : getCompSpeedFactorForCategory(getCategoryForProcID(proc));
    }

    /**
     * A negative index on either side returns fastestProcSpeed, the compute factor, instead of a
     * matrix entry; otherwise both processors map to categories and the sender's row is read.
     */
    public int getCommSpeedForProcs(int from, int to) {
        return from < 0 || to < 0 ? fastestProcSpeed : getCommSpeedFactorForCategories(getCategoryForProcID(from), getCategoryForProcID(to));
    }




    /**
     * Expects a graph attribute BaseSpeed, one node per category with NumProcs and Speed, and an
     * edge per overridden communication factor; the id is the file name with every ".dot" removed.
     */
    public static TargetSystem readFromFile(String path) {
        String sysId = Paths.get(path).getFileName().toString().replace(".dot", "");
        Graph gsGraph = new DefaultGraph(sysId);
        FileSourceDOT fs = new FileSourceDOT();
        fs.addSink(gsGraph);

        try {
            fs.readAll(path);
        }
        catch (IOException e) {
            throw new IllegalArgumentException("Could not read target system " + path + ": " + e.getMessage(), e);
        }

        // Values are cast to Double and truncated by intValue, so 2.7 becomes 2; a missing or
        // non-Double attribute throws here.
        int baseSpeed = ((Double)gsGraph.getAttribute("BaseSpeed")).intValue();
        int numCategories = gsGraph.getNodeCount();
        int[] procsPerCategory = new int[numCategories];
        int[] compSpeedForCategory = new int[numCategories];
        int[][] interCategoryCommSpeed = getDefaultInterCategoryCommSpeedFactor(numCategories, baseSpeed);

        for (Node n : gsGraph.getNodeSet()) {
            int numProcs = ((Double)n.getAttribute("NumProcs")).intValue();
            int speed = ((Double)n.getAttribute("Speed")).intValue();
            procsPerCategory[n.getIndex()] = numProcs;
            compSpeedForCategory[n.getIndex()] = speed;
        }

        for (Edge e : gsGraph.getEdgeSet()) {
            int speed = ((Double)e.getAttribute("Speed")).intValue();
            // Only the from-to entry is set: an edge a to b with Speed 5 under BaseSpeed 2 leaves
            // [a][b] = 5 and [b][a] = 2, and pairs no edge names keep BaseSpeed.
            interCategoryCommSpeed[e.getNode0().getIndex()][e.getNode1().getIndex()] = speed;
        }

        return new TargetSystem(sysId,
                numCategories, procsPerCategory, compSpeedForCategory, interCategoryCommSpeed);
    }

    /*
     * TEST
     */

    public static void main(String[] args) {
        // Path is relative to the working directory and the result is discarded, so a run shows
        // only whether parsing succeeds.
        readFromFile("data/experiment/procSets/Heterogeneous-4-2.dot");
        System.out.println("?");
    }
}
