/*
 * Suspends the running stream until the awaited stream handles its next message, then resumes this
 * stream with that message queued.
 */
package lab.mars.sim.core.asynchronous;

public class _AwaitAsyncOnEventAction extends _Action {
    private async anotherAsync = null;

    public _AwaitAsyncOnEventAction(async anotherAsync) {
        this.anotherAsync = anotherAsync;
    }

    @Override
    protected void run(async asyncStream) {
        asyncStream.set_status(2);
        anotherAsync.hand_on(new _ThenOnEventAction(asyncStream::wakeUpWith));
    }
}
