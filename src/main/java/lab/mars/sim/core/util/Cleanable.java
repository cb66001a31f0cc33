/*
 * Single-method contract for objects that release what they hold when clean is called.
 */
package lab.mars.sim.core.util;

public interface Cleanable {
    /**
     * 释放内存  destroy or release some object
     */
    void clean();
}
