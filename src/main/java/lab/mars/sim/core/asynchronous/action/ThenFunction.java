/*
 * Callback with no input that produces a value of type R.
 */
package lab.mars.sim.core.asynchronous.action;

public interface ThenFunction<R> {
    R run();
}
