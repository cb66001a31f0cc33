/*
 * Suspends the running stream (status 2) until the awaited stream's chain reaches this point, then
 * resumes it without a message.
 */
package lab.mars.sim.core.asynchronous;

public class _AwaitAsyncAction extends _Action {
    private async anotherAsync = null;

    public _AwaitAsyncAction(async anotherAsync) {
        this.anotherAsync = anotherAsync;
    }

    @Override
    protected void run(async asyncStream) {
        asyncStream.set_status(2);
        anotherAsync.then(() -> asyncStream.wakeUp(null));
    }
}
