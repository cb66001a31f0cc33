/*
 * Checks that sim.terminate wakes a thread blocked in sim.awaitTermination.
 */
package lab.mars.sim.core;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class SimTest {

    @Test
    void terminate_releases_awaitTermination() throws Exception {
        CountDownLatch released = new CountDownLatch(1);
        Thread waiter = new Thread(() -> {
            try {
                sim.awaitTermination();
                released.countDown();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        waiter.start();
        // The pause gives the waiter time to block. It shows only that the waiter has not returned
        // yet, not that it is blocked.
        Thread.sleep(100);
        assertTrue(released.getCount() == 1);
        sim.terminate();
        // The timeout turns a waiter that never wakes into a failure instead of a hang.
        assertTrue(released.await(5, TimeUnit.SECONDS));
    }
}
