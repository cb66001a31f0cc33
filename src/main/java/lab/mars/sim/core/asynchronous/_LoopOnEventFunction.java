/*
 * Feeds each message to a user function and stays at the head of the action queue until the
 * function returns Return.Finish, after which action_run dequeues it and the next action runs.
 */
package lab.mars.sim.core.asynchronous;

import lab.mars.sim.core.asynchronous.action.LoopOnEventFunction;
import lab.mars.sim.core.util.Return;

public class _LoopOnEventFunction extends _OnEventAction {
    private LoopOnEventFunction loopOnEventFunction = null;
    private volatile boolean finish = false;

    public _LoopOnEventFunction(LoopOnEventFunction loopOnEventFunction) {
        this.loopOnEventFunction = loopOnEventFunction;
    }

    @Override
    protected void onEvent(async asyncStream, Object event) {
        Return result = loopOnEventFunction.onEvent(event);
        // Any other result, null included, keeps the loop handling messages.
        if (result == Return.Finish) {
            finish = true;
        }
    }

    @Override
    protected boolean finish(async async) {
        return finish;
    }
}
