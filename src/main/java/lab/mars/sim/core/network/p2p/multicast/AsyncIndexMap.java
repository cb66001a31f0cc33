/*
 * Hands out unique long ids for pending async results and keeps each id mapped to its async until
 * remove is called. Each id packs a counter slot index into the high 32 bits and that slot's
 * incremented count into the low 32 bits. A thread's slot comes from its random probe, so threads
 * usually hit different slots and rarely contend.
 */
package lab.mars.sim.core.network.p2p.multicast;

import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicIntegerArray;

import lab.mars.sim.core.asynchronous.async;
import lab.mars.sim.core.util.Constant;
import lab.mars.sim.core.util.UnsafeAccess;

import org.jctools.maps.NonBlockingHashMap;

/**
 * Lock less for id alloc
 */
public class AsyncIndexMap {

    public final static long NO_RESPONSE = -1L;
    public final static int shift = Integer.SIZE;
    private final Map<Long, async> async_idx;
    private final AtomicIntegerArray counter;
    private final int length;

    public AsyncIndexMap() {
        this(8);
    }

    /**
     * Slot count is the smallest power of two not below Constant.NCPU (6 gives 8), so (length - 1)
     * masks any probe into range; initialCapacity only sizes the map.
     */
    public AsyncIndexMap(int initialCapacity) {
        int cap = 1;
        while (cap < Constant.NCPU) {
            cap <<= 1;
        }
        length = cap;
        counter = new AtomicIntegerArray(cap);
        async_idx = new NonBlockingHashMap<>(initialCapacity);
    }

    public long assign_id(async pending) {
        int probe;
        if ((probe = getProbe()) == 0) {
            // A zero probe means the thread's probe is not yet seeded, and
            // ThreadLocalRandom.current() seeds it.
            ThreadLocalRandom.current(); // force initialization
            probe = getProbe();
        }

        for (;;) {
            int index = (length - 1) & probe;
            int count = counter.get(index);
            if (counter.compareAndSet(index, count, count + 1)) {
                int session_id = count + 1;
                long id = index;
                // The mask keeps a count past Integer.MAX_VALUE from sign-extending into the index
                // bits; index 3 and count 5 give (3 << 32) | 5 = 12884901893.
                id = (id << shift) | (session_id & 0xFFFFFFFFL);
                async_idx.put(id, pending);
                return id;
            } else {
                // Another thread won this slot, so the probe is rescrambled and stored back for
                // this thread, making the retry and its later calls likely to pick a different
                // slot.
                probe = advanceProbe(probe);
            }
        }
    }

    public async get(long id) {
        return async_idx.get(id);
    }

    public void remove(long id) {
        async_idx.remove(id);
    }

    // magic code to speed up current thread pseudo random generator
    private final static long PROBE;

    static {
        try {
            PROBE = UnsafeAccess.UNSAFE.objectFieldOffset(Thread.class.getDeclaredField("threadLocalRandomProbe"));
        } catch (Exception e) {
            throw new Error(e);
        }
    }

    final static int getProbe() {
        return UnsafeAccess.UNSAFE.getInt(Thread.currentThread(), PROBE);
    }

    final static int advanceProbe(int probe) {
        probe ^= probe << 13;
        probe ^= probe >>> 17;
        probe ^= probe << 5;
        UnsafeAccess.UNSAFE.putInt(Thread.currentThread(), PROBE, probe);
        return probe;
    }

}
