/*
 * Adapts a ThenOnEventAction to an _OnEventAction step: the base class supplies the event, and
 * only the event reaches the handler, not the stream.
 */
package lab.mars.sim.core.asynchronous;

import lab.mars.sim.core.asynchronous.action.ThenOnEventAction;

/**
 * Hands one message to the handler.
 */
public class _ThenOnEventAction extends _OnEventAction {
    private ThenOnEventAction thenOnEventAction = null;

    public _ThenOnEventAction(ThenOnEventAction thenOnEventAction) {
        this.thenOnEventAction = thenOnEventAction;
    }

    @Override
    protected void onEvent(async asyncStream, Object event) {
        thenOnEventAction.onEvent(event);
    }
}
