/*
 * Process-wide shared settings and singletons: queue specs, executors, Netty event loop groups, a
 * frame limit, and fixed event and id values. Everything is created when the class first loads, so
 * touching any field starts the Netty thread pools and the single-thread executor.
 */
package lab.mars.sim.core.util;

import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lab.mars.sim.core.network.asynchronous.DisconnectEvent;

import org.jctools.queues.spec.ConcurrentQueueSpec;
import org.jctools.queues.spec.Ordering;
import org.jctools.queues.spec.Preference;

public class Constant {
    /**
     * Both specs are unbounded FIFO, since capacity 0 means no bound in JCTools. The first fixes
     * one producer and one consumer; the second allows any number of producers with one consumer.
     */
    public static final ConcurrentQueueSpec
            SPSCLinkedQueue = new ConcurrentQueueSpec(1, 1, 0, Ordering.FIFO, Preference.NONE),
            MPSCLinkedQueue = new ConcurrentQueueSpec(0, 1, 0, Ordering.FIFO, Preference.NONE);

    // parent executor
    public static final ExecutorService
            SingleThreadExecutorContext = Executors.newSingleThreadExecutor();
    /**
     * Runs each task at once on the calling thread; the field is not final, so it can be replaced
     * at runtime.
     */
    public static Executor CallingThreadExecutor = Runnable::run;

    // netty
    public static final int NCPU = Runtime.getRuntime().availableProcessors();
    public static final EventLoopGroup bossGroup = new NioEventLoopGroup(NCPU), workerGroup = new NioEventLoopGroup(NCPU);
    // a frame announcing more bytes than this is dropped and its peer gets a TooLongFrameException
    public static final int MAX_FRAME_LENGTH = 16 * 1024 * 1024;

    // util
    public static final DisconnectEvent DISCONNECT_EVENT = new DisconnectEvent();
    public static final string_id MULTICAST_P2P_NET_ID = new string_id("multicast_p2p_net");

}
