/*
 * Checks that TaskQueueExecutor runs submitted tasks one at a time on a thread pool, that tasks
 * from each of four submitting threads keep their order, and that a task that throws does not
 * stall the tasks queued after it.
 */
package lab.mars.sim.core.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class TaskQueueExecutorTest {

    @Test
    void tasks_from_many_threads_run_one_at_a_time_in_order_per_thread() throws Exception {
        // The pool has four threads that could run tasks in parallel, so any one-at-a-time order
        // seen must come from the executor.
        TaskQueueExecutor executor = new TaskQueueExecutor(Executors.newFixedThreadPool(4), true);
        int producers = 4, each = 2000;
        // A plain ArrayList with no locking, so overlapping tasks could lose adds and also fail
        // the size check.
        List<Integer> done = new ArrayList<>();
        AtomicInteger running = new AtomicInteger();
        AtomicInteger overlaps = new AtomicInteger();
        CountDownLatch finished = new CountDownLatch(producers * each);
        for (int p = 0; p < producers; p++) {
            final int producer = p;
            new Thread(() -> {
                for (int i = 0; i < each; i++) {
                    // The value encodes both producer and sequence: producer 2 with i 5 gives
                    // 4005, and 4005 / 2000 gives back 2.
                    final int value = producer * each + i;
                    executor.execute(() -> {
                        // A count above 1 means another task was still running, so the overlap is
                        // counted.
                        if (running.incrementAndGet() != 1) overlaps.incrementAndGet();
                        done.add(value);
                        running.decrementAndGet();
                        finished.countDown();
                    });
                }
            }).start();
        }
        assertTrue(finished.await(20, TimeUnit.SECONDS));
        assertEquals(0, overlaps.get());
        assertEquals(producers * each, done.size());
        // last[p] holds the newest value seen from producer p; the four slots match producers = 4.
        int[] last = {-1, -1, -1, -1};
        for (int value : done) {
            int producer = value / each;
            // Values must rise within each producer, while tasks from different producers may
            // interleave freely.
            assertTrue(value > last[producer]);
            last[producer] = value;
        }
    }

    @Test
    void a_failing_task_does_not_stop_the_ones_after_it() throws Exception {
        TaskQueueExecutor executor = new TaskQueueExecutor(Executors.newSingleThreadExecutor());
        CountDownLatch ran = new CountDownLatch(1);
        executor.execute(() -> {
            throw new IllegalStateException("this task fails");
        });
        executor.execute(ran::countDown);
        // If the exception had stopped the queue, countDown would never run and await would fail
        // after 10 s.
        assertTrue(ran.await(10, TimeUnit.SECONDS));
    }
}
