/*
 * Subclasses draw themselves into the SpriteBatch they are given, at x and y. The position may
 * change between frames, but depth is fixed when the element is built.
 */
package lab.mars.sim.core.graphics;

import com.badlogic.gdx.graphics.g2d.SpriteBatch;

/**
 * Drawn over the scene in window pixels; a higher depth is drawn later, on top.
 */
public abstract class UIElement {
    public float x;
    public float y;
    public final int depth;

    public UIElement(float x, float y, int depth) {
        this.x = x;
        this.y = y;
        this.depth = depth;
    }

    public abstract void draw(SpriteBatch batch);
}
