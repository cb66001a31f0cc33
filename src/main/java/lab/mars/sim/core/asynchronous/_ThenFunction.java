/*
 * Adapts a ThenFunction to an _Action step that takes nothing from the stream and calls the
 * function with no argument.
 */
package lab.mars.sim.core.asynchronous;

import lab.mars.sim.core.asynchronous.action.ThenFunction;

/**
 * Consumes no message; the returned value goes to the head of the message queue, so the next
 * action receives it.
 */
public class _ThenFunction extends _Action {
    private ThenFunction thenFunction = null;

    public _ThenFunction(ThenFunction thenFunction) {
        this.thenFunction = thenFunction;
    }

    @Override
    protected void run(async asyncStream) {
        // addFirst rather than the tail, so the result is taken before any message that was
        // already waiting.
        asyncStream.addFirst(thenFunction.run());
    }
}
