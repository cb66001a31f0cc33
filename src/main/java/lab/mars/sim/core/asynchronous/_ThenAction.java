/*
 * Adapts a ThenAction to the _Action step the chain runs: run ignores the stream it is given and
 * calls the action with no argument.
 */
package lab.mars.sim.core.asynchronous;

import lab.mars.sim.core.asynchronous.action.ThenAction;

/**
 * Runs once when the chain reaches it and consumes no message.
 */
public class _ThenAction extends _Action {
    private ThenAction thenAction = null;

    public _ThenAction(ThenAction thenAction) {
        this.thenAction = thenAction;
    }

    @Override
    protected void run(async asyncStream) {
        thenAction.run();
    }
}
