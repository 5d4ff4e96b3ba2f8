package eltaria.common;

/**
 * Represents a feasible solution to a state space problem.
 * 
 */
public interface Solution<T> extends Comparable<T> {
	/**
	 * @return the cost of the solution, assuming that lower costs are better
	 */
	int cost();
	
	/**
	 * @return a representation of the solution
	 */
	@Override
	String toString();

}
