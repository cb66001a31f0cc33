/*
 * Suspends the running stream until the awaited stream handles its next message, which resumes
 * this one with it; every later message is then forwarded here through recv.
 */
package lab.mars.sim.core.asynchronous;

public class _AwaitAsyncForeverAction extends _Action {
    private async anotherAsync = null;

    public _AwaitAsyncForeverAction(async anotherAsync) {
        this.anotherAsync = anotherAsync;
    }

    @Override
    protected void run(async asyncStream) {
        asyncStream.set_status(2);
        anotherAsync.hand_on(new _ThenOnEventAction(asyncStream::wakeUpWith))
                .hand_on(new _ForeverOnEventAction(asyncStream::recv));
    }
}
