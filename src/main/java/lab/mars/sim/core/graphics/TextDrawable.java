package lab.mars.sim.core.graphics;

import java.util.function.Consumer;

/**
 * This trick is to make sure {@link TextRenderer} works with {@link Drawable}
 */
public class TextDrawable extends Drawable {
    Consumer<TextRenderer> drawTextMethod;

    /**
     * Starts with no text callback; one can be supplied later through redraw.
     */
    public TextDrawable() {
        this(null);
    }

    public TextDrawable(Consumer<TextRenderer> drawTextMethod) {
        super(true);
        this.drawTextMethod=drawTextMethod;
    }

    /**
     * Replaces the callback rather than adding to it, so only the latest one is kept.
     */
    public void redraw(Consumer<TextRenderer> drawTextMethod) {
        this.drawTextMethod = drawTextMethod;
    }
}
