/*
 * Runs a painter as a simulated object on its own single-thread executor. init looks up the
 * contact registered as "guiproxy" and registers this painter as a producer with it, naming
 * readyWrite as the function to call back. Each readyWrite asks the subclass for a commit, through
 * init_draw the first time and update_draw afterwards, and passes any non-null commit to the
 * proxy's write function. _main adds a GUIProxy and this painter to the local network, calls both
 * init functions, then blocks until the simulation terminates.
 */
package lab.mars.sim.core.graphics.util;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import lab.mars.sim.core.annotation.executor;
import lab.mars.sim.core.annotation.function;
import lab.mars.sim.core.graphics.GUIProxy;
import lab.mars.sim.core.network.contact;
import lab.mars.sim.core.object;
import lab.mars.sim.core.sim;
import lab.mars.sim.core.util.NamedDaemonThreadFactory;
import lab.mars.sim.core.util.string_id;
import lab.mars.sim.core.util.versioned.simple.commit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extend this class to slap something on a background screen.
 */
public abstract class SimplePainter extends object {
    protected static final Logger log = LoggerFactory.getLogger(SimplePainter.class);
    public SimplePainter(id id) {
        super(id);
    }


    public SimplePainter(String name) {
        super(new string_id(name));
    }

    public SimplePainter() {
        super(new string_id(""));
    }

    /**
     * Both functions below name this executor, so init and readyWrite run one at a time on one
     * daemon thread.
     */
    @executor
    protected Executor exec = Executors.newSingleThreadExecutor(NamedDaemonThreadFactory.make(id + "-thread"));

    public static final int init_func = 0;

    @function(id = init_func, executor = "exec")
    void init() {
        log.info("init");
        c_guiproxy = sim.local_net.find(new string_id("guiproxy"));
        c_guiproxy.call_uni(GUIProxy.registerProducer_func, sim.local_net.find(this.id), readyWrite_func);
    }

    protected contact c_guiproxy;
    boolean init = false;
    public static final int readyWrite_func = 1;

    @function(id = readyWrite_func, executor = "exec")
    void readyWrite() {
        commit c;
        if (!init) {
            // The flag is set before init_draw runs, so even a null first result sends later calls
            // to update_draw.
            init = true;
            c = init_draw();
        } else {
            c = update_draw();
        }
        // A null commit sends nothing to the proxy.
        if (c != null) {
            c_guiproxy.call_uni(GUIProxy.write_func, c);
        }
    }

    /**
     * Override this method to return the first version of a drawing
     */
    protected abstract commit init_draw();

    /**
     * Override this method to return the next version of a drawing
     */
    protected abstract commit update_draw();


    public void _main() {
        final contact c_gui = sim.local_net.add(() -> new GUIProxy(new string_id("guiproxy")));
        final contact c_test = sim.local_net.add(() -> this);

        c_gui.call_uni(GUIProxy.init_func);
        c_test.call_uni(SimplePainter.init_func);

        try {
            sim.awaitTermination();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

}
