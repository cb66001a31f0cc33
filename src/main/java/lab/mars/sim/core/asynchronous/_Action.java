/*
 * One step of an async stream: run does the work, precondition gates it, and finish decides
 * whether it is dequeued.
 */
package lab.mars.sim.core.asynchronous;

import java.util.concurrent.Executor;

public abstract class _Action {
    public Executor executor;

    protected boolean precondition(async async) {
        return true;
    }

    protected abstract void run(async asyncStream);

    protected boolean finish(async async) {
        return true;
    }
}
