/*
 * Adapts a library schedule to the Solution interface, with the schedule length as its cost and
 * ascending order by that length.
 */
package eltaria.common;

/**
 * Wrapper class for schedules from the solrebex library
 */
public class LibScheduleWrapper implements Solution<LibScheduleWrapper> {

    /**
     * Package-private; outside callers reach it through getSchedule.
     */
    solrebex.schedule.Schedule schedule;

    public LibScheduleWrapper(solrebex.schedule.Schedule libSchedule) {
        this.schedule = libSchedule;
    }


    @Override
    public int cost() {
        return schedule.scheduleLength();
    }

    public solrebex.schedule.Schedule getSchedule() {
        return this.schedule;
    }

    @Override
    public int compareTo(LibScheduleWrapper o) {
        return this.cost() - o.cost();
    }
}
