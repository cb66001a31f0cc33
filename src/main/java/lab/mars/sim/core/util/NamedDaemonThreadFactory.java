/*
 * Builds thread factories that make daemon threads named name1, name2 and so on, with each factory
 * counting separately; daemon threads do not keep the JVM alive.
 */
package lab.mars.sim.core.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class NamedDaemonThreadFactory {

    public static ThreadFactory make(String name) {
        AtomicInteger count = new AtomicInteger(0);
        return r -> {
            Thread t = new Thread(r, name + count.incrementAndGet());
            t.setDaemon(true);
            return t;
        };
    }

}
