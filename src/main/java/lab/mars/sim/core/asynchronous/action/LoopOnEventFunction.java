/*
 * Callback that receives an event of type T and answers with a Return result.
 */
package lab.mars.sim.core.asynchronous.action;

import lab.mars.sim.core.util.Return;

public interface LoopOnEventFunction<T> {
    Return onEvent(T event);
}
