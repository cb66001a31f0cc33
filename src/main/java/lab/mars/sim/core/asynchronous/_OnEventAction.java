package lab.mars.sim.core.asynchronous;

import lab.mars.sim.core.util.Cleanable;

public abstract class _OnEventAction extends _Action {
    /**
     * Set by async.hand_on: the handler queues the event on another stream, which cleans it.
     */
    boolean handsOn = false;

    @Override
    protected boolean precondition(async asyncStream) {
        return asyncStream.hasMoreMsgs();
    }

    protected abstract void onEvent(async asyncStream, Object event);

    @Override
    protected void run(async asyncStream) {
        Object event = asyncStream.removeFirstMsg();
        onEvent(asyncStream, event);
        // The event is cleaned after the handler returns, so handlers must not keep a Cleanable
        // event; one handed on to another stream is cleaned there instead.
        if (event instanceof Cleanable && !handsOn) {
            ((Cleanable) event).clean();
        }
    }
}
