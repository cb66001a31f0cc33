/*
 * Keeps three volatile int fields that subclasses change either by plain writes or by an Unsafe
 * compare-and-swap at field offsets looked up once when the class loads. Every boolean is turned
 * into 1 or 0 on each write and each compare. A thread that wins cas_action_mutex(false, true)
 * holds the mutex until it gives it up, either through keep_action_mutex_if or through
 * set_action_mutex(false).
 */
package lab.mars.sim.core.asynchronous;

import java.util.function.BooleanSupplier;

import lab.mars.sim.core.util.UnsafeAccess;

/**
 * Lock-free state of an async: its status, the mutex that lets one thread at a time process the
 * actions, and whether the action chain is closed. The two flags are held as 0 and 1.
 */
public abstract class async_ref {

    private static final long STATUS_OFFSET;
    private static final long ACTION_MUTEX_OFFSET;
    private static final long CHAIN_CLOSED_OFFSET;

    static {
        try {
            // The offsets are found by field name, so renaming status, action_mutex or chainClosed
            // makes class loading fail with the RuntimeException below.
            STATUS_OFFSET = UnsafeAccess.UNSAFE.objectFieldOffset(async_ref.class.getDeclaredField("status"));
            ACTION_MUTEX_OFFSET = UnsafeAccess.UNSAFE.objectFieldOffset(async_ref.class.getDeclaredField("action_mutex"));
            CHAIN_CLOSED_OFFSET = UnsafeAccess.UNSAFE.objectFieldOffset(async_ref.class.getDeclaredField("chainClosed"));
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        }
    }

    private volatile int status;
    private volatile int action_mutex;
    private volatile int chainClosed;

    protected final int get_status() {
        return status;
    }

    protected final void set_status(int status) {
        this.status = status;
    }

    protected final boolean cas_status(int expect, int update) {
        return UnsafeAccess.UNSAFE.compareAndSwapInt(this, STATUS_OFFSET, expect, update);
    }

    protected final void set_action_mutex(boolean held) {
        action_mutex = held ? 1 : 0;
    }

    protected final boolean cas_action_mutex(boolean expect, boolean update) {
        // The mutex is free at 0 and held at 1, so a swap from false to true succeeds for exactly
        // one of several competing threads.
        return UnsafeAccess.UNSAFE.compareAndSwapInt(this, ACTION_MUTEX_OFFSET, expect ? 1 : 0, update ? 1 : 0);
    }

    /**
     * Keeps the mutex while the condition holds. Otherwise the mutex is released and the condition
     * checked once more: work that arrived meanwhile takes the mutex back, unless another thread
     * took it first and will do that work.
     */
    protected final boolean keep_action_mutex_if(BooleanSupplier condition) {
        if (condition.getAsBoolean()) return true;
        // The release comes before the second check. This covers a producer that adds work after
        // the first check, tries the mutex while it is still held, and leaves: the recheck then
        // sees that work.
        set_action_mutex(false);
        // A false result means the caller must stop. Either no work is left and the mutex is free,
        // or another thread has just taken the mutex.
        return condition.getAsBoolean() && cas_action_mutex(false, true);
    }

    protected final void set_chainClosed(boolean closed) {
        chainClosed = closed ? 1 : 0;
    }

    protected final boolean cas_chainClosed(boolean expect, boolean update) {
        return UnsafeAccess.UNSAFE.compareAndSwapInt(this, CHAIN_CLOSED_OFFSET, expect ? 1 : 0, update ? 1 : 0);
    }
}
