/*
 * Callback that maps an event of type T to a result of type R.
 */
package lab.mars.sim.core.asynchronous.action;

public interface ThenOnEventFunction<R, T> {
    R onEvent(T event);
}
