/*
 * Callback with no input and no result, invoked through run.
 */
package lab.mars.sim.core.asynchronous.action;

public interface ThenAction {
    void run();
}
