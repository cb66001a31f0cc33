/*
 * Global registry of networks keyed by net.id and backed by a concurrent non-blocking map; the
 * local network is created and registered when the class initializes. A one-shot latch lets
 * threads wait in awaitTermination until terminate is called.
 */
package lab.mars.sim.core;

import java.util.Map;
import java.util.concurrent.CountDownLatch;

import lab.mars.sim.core.network.local.local_net;
import lab.mars.sim.core.util.string_id;

import org.jctools.maps.NonBlockingHashMap;

public class sim {
    /**
     * Declared before local_net and the static block, so the map already exists when
     * add(local_net) runs during class initialization.
     */
    private static final Map<net.id, net> nets = new NonBlockingHashMap<>();

    public static final local_net local_net = new local_net(new string_id("local_net"));

    static {
        add(local_net);
    }

    public static void add(net target) {
        // An existing net with the same id is replaced.
        nets.put(target.id, target);
    }

    public static net find(net.id net_id) {
        return nets.get(net_id);
    }

    public static net remove(net.id net_id) {
        return nets.remove(net_id);
    }

    /**
     * The latch is never reset, so after the first terminate, awaitTermination returns at once.
     */
    private static CountDownLatch terminationLatch = new CountDownLatch(1);


    public static void terminate() {
        terminationLatch.countDown();
    }


    public static void awaitTermination() throws InterruptedException {
        terminationLatch.await();
    }
}
