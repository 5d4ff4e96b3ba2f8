package eltaria.schedulers;

import eltaria.common.AlgoParameters;
import eltaria.common.Solution;
import eltaria.common.TimeOutException;
import eltaria.states.State;
import eltaria.statespaces.SchedulingStateSpace;

public class IDAStarScheduler extends Scheduler {
	@Override
	public State getBest() {
		return null;
	}
	
	@Override
	public Solution schedule(final SchedulingStateSpace stateSpace, final AlgoParameters parameters) throws TimeOutException {
		// TODO Implement
		return null;
	}

	@Override
	public void clearMemory() {
		// TODO Implement
	}
}
