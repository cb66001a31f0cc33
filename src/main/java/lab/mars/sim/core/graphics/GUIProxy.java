/*
 * Bridges function calls, made by id, to a GraphicsWindow. init must come first: it creates the
 * window and blocks until the window fires its second callback. registerProducer stores a producer
 * contact and the function id to call on it, then calls that function once right away. Each write
 * pushes one commit into the window's cache and calls the function again. This way the producer is
 * asked for the next commit only after the previous one was queued.
 */
package lab.mars.sim.core.graphics;

import com.badlogic.gdx.graphics.g3d.utils.CameraInputController;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import lab.mars.sim.core.annotation.executor;
import lab.mars.sim.core.annotation.function;
import lab.mars.sim.core.network.contact;
import lab.mars.sim.core.object;
import lab.mars.sim.core.sim;
import lab.mars.sim.core.util.NamedDaemonThreadFactory;
import lab.mars.sim.core.util.versioned.simple.commit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GUIProxy extends object {
    protected static final Logger log = LoggerFactory.getLogger(GUIProxy.class);

    public GUIProxy(object.id id) {
        super(id);
    }

    @executor(Default = true)
    Executor exec = Executors.newSingleThreadExecutor(NamedDaemonThreadFactory.make(this.id + "-thread"));
    public static final int init_func = 0;
    public static final int registerProducer_func = 1;
    @Deprecated
    public static final int config_func = 2;
    public static final int write_func = 3;
    private GraphicsWindow graphicsWindow;
    private CountDownLatch latch;
    contact producer;
    int readyWrite_func;
    private static final int SPIN_TRIES = 100;

    @function(id = init_func)
    void init() throws InterruptedException {
        if(log.isInfoEnabled())
            log.info("init");
        latch = new CountDownLatch(1);
        graphicsWindow = new GraphicsWindow();
        graphicsWindow.startAsync(sim::terminate, latch::countDown);
        latch.await();
    }

    @function(id = config_func)
    void config(Consumer<CameraInputController> c) {
        c.accept(graphicsWindow.cameraInputController);
    }

    @function(id = registerProducer_func)
    void registerProducer(contact producer, int readyWrite_func) {
        this.producer = producer;
        this.readyWrite_func = readyWrite_func;
        this.producer.call_uni(readyWrite_func);
    }

    @function(id = write_func)
    void write(commit c) {
        int counter = 0;
        // spin a few times before yielding while the cache is full
        while (!graphicsWindow.cache.offer(c)) {
            if (counter < SPIN_TRIES) {
                counter++;
            } else {
                Thread.yield();
            }
        }
        producer.call_uni(readyWrite_func);
    }
}
