/*
 * Suspends the running stream until the awaited stream has ended, using an end action there to
 * resume this one without a message.
 */
package lab.mars.sim.core.asynchronous;

public class _AwaitAsyncEndAction extends _Action {
    private async anotherAsync = null;

    public _AwaitAsyncEndAction(async anotherAsync) {
        this.anotherAsync = anotherAsync;
    }

    @Override
    protected void run(async asyncStream) {
        asyncStream.set_status(2);
        anotherAsync.whenEnd(() -> asyncStream.wakeUp(null));
    }
}
