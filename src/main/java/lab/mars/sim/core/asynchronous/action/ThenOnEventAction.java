/*
 * Callback that consumes an event of type T and returns nothing.
 */
package lab.mars.sim.core.asynchronous.action;

public interface ThenOnEventAction<T> {
    void onEvent(T event);
}
