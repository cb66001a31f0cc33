/*
 * Drawable that holds a canvas width, height and a callback that paints through a CanvasRenderer,
 * plus a flag for drawing without a background. redraw replaces size and callback together. The
 * no-argument constructor leaves the callback null and both sizes at zero.
 */
package lab.mars.sim.core.graphics;

import java.util.function.Consumer;

public class CanvasDrawable extends Drawable {
    protected Consumer<CanvasRenderer> drawMethod;
    int width, height;
    public boolean noBackground = false;

    public CanvasDrawable() {
        super();
        drawMethod = null;
    }

    public CanvasDrawable(int width, int height, Consumer<CanvasRenderer> drawMethod) {
        redraw(width, height, drawMethod);
    }

    public void redraw(int width, int height, Consumer<CanvasRenderer> drawMethod) {
        this.width = width;
        this.height = height;
        this.drawMethod = drawMethod;
    }
}
