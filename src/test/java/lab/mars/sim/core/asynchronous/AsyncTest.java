/*
 * Drives async streams through chains of actions and checks their order and message flow. A
 * function's result becomes the next message. loop keeps taking messages until it finishes.
 * await_recv, recvall and awaitEnd link two streams. on moves the handlers onto an executor. A
 * cleanable message is cleaned only after its handler runs. The tests also cover ending a stream
 * with no_more_msg or no_more_action.
 */
package lab.mars.sim.core.asynchronous;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lab.mars.sim.core.asynchronous.action.ThenAction;
import lab.mars.sim.core.asynchronous.action.ThenFunction;
import lab.mars.sim.core.asynchronous.action.ThenOnEventAction;
import lab.mars.sim.core.asynchronous.action.ThenOnEventFunction;
import lab.mars.sim.core.util.Cleanable;
import lab.mars.sim.core.util.Return;

import org.junit.jupiter.api.Test;

class AsyncTest {

    @Test
    void then_runs_in_order_and_a_function_hands_its_result_on() throws Exception {
        List<Object> seen = new CopyOnWriteArrayList<>();
        // Trace: start runs without taking anything, 1 goes to seen, 2 becomes 20, 20 goes to
        // seen, "made" is pushed, and then "made" goes to seen.
        async a = async.deferred()
                .then((ThenAction) () -> seen.add("start"))
                .then((ThenOnEventAction<Integer>) seen::add)
                .then((ThenOnEventFunction<Integer, Integer>) x -> x * 10)
                .then((ThenOnEventAction<Integer>) seen::add)
                .then((ThenFunction<String>) () -> "made")
                .then((ThenOnEventAction<String>) seen::add);
        // deferred: nothing runs before the first message
        assertTrue(seen.isEmpty());
        // Two messages feed the three actions that consume one; the other messages are produced by
        // functions inside the chain.
        a.recv(1, 2);
        // block returns only after the queued actions have run, so seen is complete by the next
        // line.
        a.block();
        assertEquals(List.of("start", 1, 20, "made"), seen);
    }

    @Test
    void loop_takes_messages_until_finished_and_the_next_action_gets_the_rest() throws Exception {
        List<Object> looped = new CopyOnWriteArrayList<>();
        List<Object> after = new CopyOnWriteArrayList<>();
        // An instant stream starts with its messages already queued.
        async a = async.instant(1, 2, 3, 4)
                .loop((Integer x) -> {
                    looped.add(x);
                    // The loop takes 1, 2 and 3 and finishes on 3, so 4 stays queued for the next
                    // action.
                    return x == 3 ? Return.Finish : Return.NotFinish;
                })
                .then((ThenOnEventAction<Integer>) after::add)
                .then((ThenOnEventAction<Integer>) after::add);
        // 5 arrives later and goes to the last action, after 4 has been taken.
        a.recv(5);
        a.block();
        assertEquals(List.of(1, 2, 3), looped);
        assertEquals(List.of(4, 5), after);
    }

    @Test
    void await_recv_waits_for_the_other_stream_and_takes_its_message() throws Exception {
        List<Object> seen = new CopyOnWriteArrayList<>();
        async other = async.deferred();
        // The stream waits until other receives something, then takes that message as its own.
        async a = async.instant()
                .await_recv(other)
                .then((ThenOnEventAction<String>) seen::add);
        // Without the pause, an empty seen would prove nothing about waiting.
        Thread.sleep(50);
        assertTrue(seen.isEmpty());
        other.recv("from other");
        a.block();
        assertEquals(List.of("from other"), seen);
    }

    @Test
    void whenEnd_runs_after_no_more_msg_has_consumed_the_queue() throws Exception {
        List<Object> seen = new CopyOnWriteArrayList<>();
        ExecutorService pool = Executors.newSingleThreadExecutor();
        // Default Executors threads are named "pool-…", and the checks below use that to show the
        // handler ran on the pool.
        async a = async.instant("a", "b").on(pool)
                .forever((ThenOnEventAction<String>) x -> seen.add(x + "@" + Thread.currentThread().getName()));
        // whenEnd fires after no_more_msg, once the queue is empty, so "end" follows "a" and "b".
        a.whenEnd(() -> seen.add("end"));
        async other = async.instant();
        // other wakes only when a has ended, which puts "other woke" after "end".
        other.awaitEnd(a).then((ThenAction) () -> seen.add("other woke"));
        a.no_more_msg();
        other.block();
        assertTrue(a.isEnd());
        // Two handled messages, then "end", then "other woke".
        assertEquals(4, seen.size());
        assertTrue(((String) seen.get(0)).startsWith("a@pool"));
        assertTrue(((String) seen.get(1)).startsWith("b@pool"));
        assertEquals(List.of("end", "other woke"), seen.subList(2, 4));
        // a stream that has ended drops what it receives
        a.recv("late");
        // After the stream has ended, "late" reaches no handler.
        assertEquals(4, seen.size());
        pool.shutdown();
    }

    static class Pooled implements Cleanable {
        volatile boolean cleaned;

        @Override
        public void clean() {
            cleaned = true;
        }
    }

    @Test
    void a_cleanable_handed_on_is_cleaned_after_it_is_handled_and_block_returns_on_an_ended_stream() throws Exception {
        List<Runnable> later = new ArrayList<>();
        List<Boolean> cleanedWhenHandled = new CopyOnWriteArrayList<>();
        async source = async.deferred();
        // An executor that only stores tasks lets the test decide when each handler runs.
        async.instant().await_recv(source).on(later::add)
                .then((ThenOnEventAction<Pooled>) p -> cleanedWhenHandled.add(p.cleaned));
        async feeder = async.deferred();
        // recvall forwards every message from feeder into this stream.
        async.deferred().on(later::add)
                .forever((ThenOnEventAction<Pooled>) p -> cleanedWhenHandled.add(p.cleaned))
                .recvall(feeder);
        Pooled awaited = new Pooled(), fed = new Pooled();
        source.recv(awaited);
        feeder.recv(fed);
        // both handlers wait on the executor while the streams that handed the events on go on
        later.remove(0).run();
        later.remove(0).run();
        assertEquals(List.of(false, false), cleanedWhenHandled);
        // Both were cleaned after their handlers ran.
        assertTrue(awaited.cleaned && fed.cleaned);

        // A stream with no more actions counts as ended at once.
        async ended = async.instant().no_more_action();
        assertTrue(ended.isEnd());
        // The timeout turns a block call that never returns on an ended stream into a failure.
        assertTimeoutPreemptively(Duration.ofSeconds(10), ended::block);
    }
}
