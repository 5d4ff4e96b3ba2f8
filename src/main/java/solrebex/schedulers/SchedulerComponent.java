/*
 * Contract that gives each scheduler component a description string and a code string.
 */
package solrebex.schedulers;

public interface SchedulerComponent {
    String description();
    
    String code();
}
