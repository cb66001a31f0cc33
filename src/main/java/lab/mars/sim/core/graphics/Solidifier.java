/*
 * Builds and releases a drawable's render data; GraphicsWindow implements both, choosing by
 * drawable id.
 */
package lab.mars.sim.core.graphics;

public interface Solidifier {
    <T extends Drawable> void solidify(T node);

    void dispose(Drawable drawable);
}
