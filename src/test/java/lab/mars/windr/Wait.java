/*
 * Polls a condition every 10 ms, at most 3000 times, then asserts it, so a timeout fails the
 * caller.
 */
package lab.mars.windr;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.function.BooleanSupplier;

public class Wait {
    /**
     * Waits up to 30 s for the condition, then asserts it.
     */
    public static void until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 3000 && !condition.getAsBoolean(); i++) Thread.sleep(10);
        assertTrue(condition.getAsBoolean());
    }
}
