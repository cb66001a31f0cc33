/*
 * Mutable width and height pair; set returns the same instance for chaining.
 */
package lab.mars.sim.core.graphics.util;

public class WidthHeight {
    public float width;
    public float height;

    public WidthHeight set(float width, float height) {
        this.width = width;
        this.height = height;
        return this;
    }
}
