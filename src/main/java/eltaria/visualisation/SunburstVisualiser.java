package eltaria.visualisation;

/**
 * Visualiser of the search tree as a sunburst chart, for runs that create at least the threshold number of states.
 */
public class SunburstVisualiser {

	private final int threshold;

	public SunburstVisualiser(int threshold) {
		// A run that creates fewer states than the threshold gets no chart.
		this.threshold = threshold;
	}
}
