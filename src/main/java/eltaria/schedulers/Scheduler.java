package eltaria.schedulers;

import eltaria.common.AlgoParameters;
import eltaria.common.Log;
import eltaria.common.Solution;
import eltaria.common.TimeOutException;
import eltaria.states.State;
import eltaria.statespaces.SchedulingStateSpace;

/**
 * Base for the search schedulers. Subclasses set LOG from the state space in schedule, so getLog
 * returns null before a run.
 */
public abstract class Scheduler {
	
	/**
	 * Stays null when no goal is found, and callers then fall back to the list schedule.
	 */
	protected State goal;

	protected AlgoParameters parameters;
	protected SchedulingStateSpace stateSpace;

	/** Log file to record different information on this scheduler run */
	protected Log LOG = null;
	
	/**
	 * Find a optimal schedule
	 * @param stateSpace
	 */
	abstract public Solution schedule(final SchedulingStateSpace stateSpace, final AlgoParameters parameters) throws TimeOutException;
	
	/**
	 * Obtain information of run
	 */
	public Log getLog(){
		return LOG;
	}
	
	/**
	 * May return null, and several subclasses always do.
	 */
	abstract public State getBest();
	
	abstract public void clearMemory();

}
