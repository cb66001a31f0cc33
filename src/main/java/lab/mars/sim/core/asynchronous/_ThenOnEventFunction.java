/*
 * Adapts a ThenOnEventFunction to an _OnEventAction step whose return value is fed back into the
 * same stream.
 */
package lab.mars.sim.core.asynchronous;

import lab.mars.sim.core.asynchronous.action.ThenOnEventFunction;

/**
 * Takes one message; the returned value goes to the head of the message queue, so the next action
 * receives it.
 */
public class _ThenOnEventFunction extends _OnEventAction {
    private ThenOnEventFunction thenOnEventFunction = null;

    public _ThenOnEventFunction(ThenOnEventFunction thenOnEventFunction) {
        this.thenOnEventFunction = thenOnEventFunction;
    }

    @Override
    protected void onEvent(async asyncStream, Object event) {
        // In the async test, 2 arrives, the function returns 20, and the next handler receives 20.
        asyncStream.addFirst(thenOnEventFunction.onEvent(event));
    }
}
