/*
 * Implements a chainable asynchronous stream: messages arrive through recv into one queue, while
 * actions added with then, loop, forever and the await methods wait in a second queue and are
 * executed against those messages. A status value drives processing: 1 deferred, 0 running, 2
 * suspended while awaiting another stream, 3 ended. Processing is started only by the caller that
 * wins the action mutex, and an action bound to a non-calling-thread executor carries the
 * processing over to that executor. Once ended, only the separate end-action queue filled by
 * whenEnd and block still runs.
 */
package lab.mars.sim.core.asynchronous;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;

import lab.mars.sim.core.asynchronous.action.LoopOnEventFunction;
import lab.mars.sim.core.asynchronous.action.ThenAction;
import lab.mars.sim.core.asynchronous.action.ThenFunction;
import lab.mars.sim.core.asynchronous.action.ThenOnEventAction;
import lab.mars.sim.core.asynchronous.action.ThenOnEventFunction;
import lab.mars.sim.core.util.Constant;
import lab.mars.sim.core.util.queue.InternalMPSCLinkedQueue;
import lab.mars.sim.core.util.queue.InternalSPSCLinkedQueue;

public class async extends async_ref {
    /**
     * Closes the action chain: reaching the head of action_queue ends the stream without being
     * executed, which is why addAction never stamps an executor on it.
     */
    private static final _Action NO_MORE_ACTION = new _Action() {
        @Override
        protected void run(async asyncStream) {
        }
    };
    /**
     * Occupies the message queue in place of a null message, so null can be queued and later read
     * back as null by removeFirstMsg.
     */
    private static final Object NULL_MSG = new Object();
    /**
     * End-of-messages marker: hasMoreMsgs treats it as no message, and once it is the head message
     * of a running stream, action_process ends the stream.
     */
    private static final Object NO_MORE_MSG = new Object();
    private final InternalMPSCLinkedQueue<Object> msg_queue = new InternalMPSCLinkedQueue<>();
    private final InternalSPSCLinkedQueue<_Action> action_queue = new InternalSPSCLinkedQueue<>();
    private final InternalSPSCLinkedQueue<_Action> end_action_queue = new InternalSPSCLinkedQueue<>();
    /**
     * Stamped onto each action when it is added, so on and onCallingThread affect only actions
     * added afterwards.
     */
    private Executor executor = Constant.CallingThreadExecutor;

    /**
     * A non-instant stream starts in status 1 and runs no actions until recv moves it to 0.
     */
    protected async(boolean isInstant) {
        set_status(isInstant ? 0 : 1);
        set_action_mutex(false);
        set_chainClosed(false);
    }

    /**
     * instant() queues no messages, while instant((Object[]) null) queues a single null message.
     */
    protected async(Object[] msgs) {
        this(true);
        if (msgs == null) addLast(NULL_MSG);
        else for (Object msg : msgs) addLast(msg);
    }

    public static async deferred() {
        return new async(false);
    }

    public static async instant(Object... msgs) {
        return new async(msgs);
    }

    public void addLast(Object msg) {
        msg_queue.addLast(msg == null ? NULL_MSG : msg);
    }

    public void addFirst(Object msg) {
        msg_queue.addFirst(msg == null ? NULL_MSG : msg);
    }

    public Object removeFirstMsg() {
        Object msg = msg_queue.removeFirst();
        return msg == NULL_MSG ? null : msg;
    }

    /**
     * Returns the head as stored, so a null message shows up as NULL_MSG rather than null.
     */
    public Object firstMsgRaw() {
        return msg_queue.first();
    }

    /**
     * False for an empty queue and for the end marker, so on-event actions never consume
     * NO_MORE_MSG; it stays queued for action_process to see.
     */
    public boolean hasMoreMsgs() {
        if (msg_queue.isEmpty()) return false;
        Object msg = msg_queue.first();
        return msg != NO_MORE_MSG;
    }


    /**
     * Messages sent after the stream has ended are dropped; a deferred stream is started, while
     * one suspended in an await stays suspended until woken.
     */
    public void recv(Object msg) {
        if (isEnd()) return;
        addLast(msg);
        //start if still deferred
        cas_status(1, 0);
        hint_action_process();
    }

    /**
     * Unlike the constructor, a null array here is ignored instead of being queued as one null
     * message.
     */
    public void recv(Object... msgs) {
        if (msgs == null || isEnd()) return;
        for (Object msg : msgs) addLast(msg);
        //start if still deferred
        cas_status(1, 0);
        hint_action_process();
    }

    /**
     * Forwards every message of another into this stream; hand_on marks the forwarder so the other
     * stream leaves Cleanable messages for this stream's handlers to clean.
     */
    public void recvall(async another) {
        if (another == null || isEnd()) return;
        another.hand_on(new _ForeverOnEventAction(this::recv));
    }

    /**
     * Actions already queued keep the executor captured when they were added.
     */
    public async on(Executor executor) {
        this.executor = executor;
        return this;
    }

    public async onCallingThread() {
        this.executor = Constant.CallingThreadExecutor;
        return this;
    }

    /**
     * The stream ends when this marker reaches the head, after every earlier action has finished.
     */
    public async no_more_action() {
        addAction(NO_MORE_ACTION);
        return this;
    }

    /**
     * Goes through recv, so it also starts a deferred stream and is dropped on an ended one.
     */
    public async no_more_msg() {
        recv(NO_MORE_MSG);
        return this;
    }

    public final boolean isEnd() {
        return get_status() == 3;
    }

    /**
     * Returns only once an action queued behind everything already added has run.
     */
    public final void block() throws InterruptedException {
        CountDownLatch latch = new CountDownLatch(1);
        // On an ended stream only end actions still run.
        addAction(new _ThenAction(latch::countDown), isEnd());
        latch.await();
    }

    /**
     * Each then overload ignores a null action and any call on an ended stream, returning this so
     * chains continue.
     */
    public final async then(ThenAction thenAction) {
        if (thenAction == null || isEnd()) return this;
        return addAction(new _ThenAction(thenAction));
    }

    public final <T> async then(ThenOnEventAction<T> thenOnEventAction) {
        if (thenOnEventAction == null || isEnd()) return this;
        return addAction(new _ThenOnEventAction(thenOnEventAction));
    }

    public final <R> async then(ThenFunction<R> thenFunction) {
        if (thenFunction == null || isEnd()) return this;
        return addAction(new _ThenFunction(thenFunction));
    }

    public final <R, T> async then(ThenOnEventFunction<R, T> thenOnEventFunction) {
        if (thenOnEventFunction == null || isEnd()) return this;
        return addAction(new _ThenOnEventFunction(thenOnEventFunction));
    }

    /**
     * Later actions run only after the loop function returns Return.Finish.
     */
    public final <T> async loop(LoopOnEventFunction<T> loopOnEventFunction) {
        if (loopOnEventFunction == null || isEnd()) return this;
        return addAction(new _LoopOnEventFunction(loopOnEventFunction));
    }


    /**
     * The forever action never finishes, so non-end actions chained after it on this stream are
     * never executed.
     */
    public final <T> async forever(ThenOnEventAction<T> thenOnEventAction) {
        if (thenOnEventAction == null || isEnd()) return this;
        return addAction(new _ForeverOnEventAction(thenOnEventAction));
    }

    /**
     * Suspends this stream until other handles its next message, resuming with that message queued
     * here.
     */
    public final async await_recv(async other) {
        if (other == null || isEnd()) return this;
        return addAction(new _AwaitAsyncOnEventAction(other));
    }

    /**
     * Like await_recv, but every later message of other is then forwarded into this stream as
     * well.
     */
    public final async await_recvall(async other) {
        if (other == null || isEnd()) return this;
        return addAction(new _AwaitAsyncForeverAction(other));
    }


    /**
     * Suspends this stream until other's chain reaches this point, resuming with no message.
     */
    public final async await_norecv(async other) {
        if (other == null || isEnd()) return this;
        return addAction(new _AwaitAsyncAction(other));
    }

    /**
     * Suspends this stream until other has ended and its end actions have reached this one.
     */
    public final async awaitEnd(async other) {
        if (other == null || isEnd()) return this;
        return addAction(new _AwaitAsyncEndAction(other));
    }

    /**
     * Adds an action whose handler hands the event on to another stream; that stream cleans a
     * Cleanable event once it has handled it there.
     */
    final async hand_on(_OnEventAction forwarding) {
        forwarding.handsOn = true;
        return addAction(forwarding);
    }

    /**
     * The end marker coming from an awaited stream is dropped, so it does not end this one. A null
     * resumes without a message.
     */
    void wakeUp(Object returnFromAwait) {
        if (returnFromAwait != null && returnFromAwait != NO_MORE_MSG) addLast(returnFromAwait);
        // Only a stream suspended in status 2 is resumed; in any other status the message is still
        // queued and processing is hinted.
        cas_status(2, 0);
        hint_action_process();
    }

    /**
     * Resumes with an awaited event, a null one included.
     */
    void wakeUpWith(Object event) {
        // wakeUp drops a plain null, so a null event is passed on as NULL_MSG to get it queued.
        wakeUp(event == null ? NULL_MSG : event);
    }

    /**
     * End actions are accepted even after the stream has ended and run once status is 3, in the
     * order they were added.
     */
    public async whenEnd(ThenAction endAction) {
        if (endAction == null) return this;
        return addAction(new _ThenAction(endAction), true);
    }

    public <T> async whenEnd(ThenOnEventAction<T> endAction) {
        if (endAction == null) return this;
        return addAction(new _ThenOnEventAction(endAction), true);
    }

    @SuppressWarnings("unchecked")
    public async addAction(_Action typedAction) {
        return addAction(typedAction, false);
    }

    /**
     * A null action is ignored, and a regular action is ignored once the stream has ended; end
     * actions are accepted in any status.
     */
    public async addAction(_Action typedAction, boolean end_action) {
        if (typedAction == null || !end_action && isEnd()) return this;
        if (typedAction != NO_MORE_ACTION) {
            typedAction.executor = executor;
            if (end_action) {
                end_action_queue.addLast(typedAction);
            } else {
                action_queue.addLast(typedAction);
            }
        } else {
            //the closing marker is queued only once
            if (cas_chainClosed(false, true))
                action_queue.addLast(NO_MORE_ACTION);
        }
        // Every add hints processing, so on an idle running stream an action with the
        // calling-thread executor may run before this call returns.
        hint_action_process();
        return this;
    }

    /**
     * Only the caller that flips the action mutex from false to true runs action_process; other
     * callers return after queueing their work.
     */
    private void hint_action_process() {
        if (cas_action_mutex(false, true))
            action_process();
    }

    /**
     * Runs actions while status is 0 and ends the stream when the head message is NO_MORE_MSG or
     * the head action is NO_MORE_ACTION; continue process restarts the loop so the end actions
     * then run.
     */
    private void action_process() {
        process:
        do {
            if (isEnd()) {
                //process end action
                while (keep_action_mutex_if(end_action_queue::notEmpty) && execute(end_action_queue)) ;
                return;
            }
            // The loop also continues when no action is queued but the end marker is the head
            // message, so a stream with an empty chain still ends on no_more_msg.
            while (keep_action_mutex_if(() -> get_status() == 0 && (action_queue.notEmpty() || msg_queue.first() == NO_MORE_MSG))) {
                //end natural
                if (msg_queue.first() == NO_MORE_MSG) {
                    //handle await async msg return NO_MORE_MSG
                    set_status(3);
                    continue process;
                }
                // Reached only when the head message is not the end marker, so actions handle
                // every message queued before it.
                if (action_queue.notEmpty()) {
                    if (action_queue.first() == NO_MORE_ACTION) {
                        //end natural
                        set_status(3);
                        continue process;
                    } else if (!execute(action_queue)) return;
                }
            }
            // Leaves when the stream is not running or nothing remains to do.
            return;
        } while (true);
    }

    /**
     * Returns true only when the head action ran inline on this thread, telling the caller to keep
     * looping; false when its precondition failed or it was dispatched to another executor.
     */
    private boolean execute(InternalSPSCLinkedQueue<_Action> queue) {
        _Action action = queue.first();
        assert action != null;
        if (!keep_action_mutex_if(() -> action.precondition(this)))
            return false;
        if (action.executor == Constant.CallingThreadExecutor) {
            action_run(action, queue);
            return true;
        } else {
            // The task runs the action and then submits action_process to the same executor, so
            // the chain continues there while this thread stops.
            action.executor.execute(() -> {
                action_run(action, queue);
                action.executor.execute(this::action_process);
            });
            return false;
        }
    }

    /**
     * Exceptions from run are printed and swallowed, and finish is still checked, so a throwing
     * action with the default finish is dequeued as usual.
     */
    private void action_run(_Action action, InternalSPSCLinkedQueue<_Action> queue) {
        try {
            action.run(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // An action reporting false stays at the head and runs again on the next pass, which is
        // how forever and loop actions see each message.
        if (action.finish(this))
            queue.removeFirst();
    }
}
