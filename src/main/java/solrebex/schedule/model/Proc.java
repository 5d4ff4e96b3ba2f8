/*
 * Contract for a processor, identified by the string its id method returns.
 */
package solrebex.schedule.model;

public interface Proc {
    String id();
}
