/*
 * Passes each message of the stream to a user handler and never reports itself finished, so it
 * stays at the head of the action queue and actions chained after it are never executed.
 */
package lab.mars.sim.core.asynchronous;

import lab.mars.sim.core.asynchronous.action.ThenOnEventAction;

public class _ForeverOnEventAction extends _OnEventAction {
    private ThenOnEventAction thenOnEventAction = null;

    public _ForeverOnEventAction(ThenOnEventAction thenOnEventAction) {
        this.thenOnEventAction = thenOnEventAction;
    }

    @Override
    protected void onEvent(async asyncStream, Object event) {
        thenOnEventAction.onEvent(event);
    }

    @Override
    protected boolean finish(async async) {
        return false;
    }
}
