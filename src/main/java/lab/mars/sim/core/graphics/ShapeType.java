/*
 * Pairs each shape kind with the GL20 primitive that a mesh is drawn with, read through getGlType.
 * The value -1 fills the slot for the kind that has no primitive.
 */
package lab.mars.sim.core.graphics;

import com.badlogic.gdx.graphics.GL20;

/**
 * Primitive of a part or of a canvas batch; SpriteBatch marks the canvas's text batch, which has
 * no primitive of its own.
 */
public enum ShapeType {
    Lines(GL20.GL_LINES),
    Triangles(GL20.GL_TRIANGLES),
    SpriteBatch(-1);

    private final int glType;

    ShapeType(int glType) {
        this.glType = glType;
    }

    public int getGlType() {
        return glType;
    }
}
