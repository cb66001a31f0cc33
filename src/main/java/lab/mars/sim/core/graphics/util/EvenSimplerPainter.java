package lab.mars.sim.core.graphics.util;

import lab.mars.sim.core.util.versioned.simple.change;
import lab.mars.sim.core.util.versioned.simple.commit;
import lab.mars.sim.core.util.versioned.simple.vcs;

/**
 * The only difference here is the time interval is taken into calculation
 */
public abstract class EvenSimplerPainter extends SimplePainter {
    /**
     * Passed to vcs.init before every recorded change; defaults to 1.
     */
    protected float timeInterval=1;

    @Override
    protected commit init_draw() {
        change c = _init_draw();
        // A null change means there is nothing to publish, and readyWrite then sends nothing.
        if (c == null) {
            return null;
        }
        // init runs before each record, on the first draw and on every later one alike.
        vcs.init(timeInterval, false);
        vcs.record(c);
        return vcs.commit();
    }

    @Override
    protected commit update_draw() {
        change c = _update_draw();
        if (c == null) {
            return null;
        }
        vcs.init(timeInterval, false);
        vcs.record(c);
        return vcs.commit();
    }

    /**
     * Override this method to return the first version of a drawing
     */
    protected abstract change _init_draw();

    /**
     * Override this method to return the next version of a drawing
     */
    protected abstract change _update_draw();
}
