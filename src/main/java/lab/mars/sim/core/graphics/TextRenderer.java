package lab.mars.sim.core.graphics;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.DistanceFieldFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Matrix4;

/**
 * A text renderer based on {@link DistanceFieldFont}.
 * It supports transformation, such as rotating, scaling etc.
 */
public class TextRenderer {
    private final SpriteBatch spriteBatch;
    private final ShaderProgram shaderProgram;

    private ShaderProgram tmpShaderProgram;

    final DistanceFieldFont distanceFieldFont;

    private Matrix4 projection;
    private Matrix4 transform;

    private float scaleX = 1f;
    private float scaleY = 1f;

    private boolean beginCalled = false;

    public TextRenderer(SpriteBatch spriteBatch) {
        this.spriteBatch = spriteBatch;
        this.shaderProgram = DistanceFieldFont.createDistanceFieldShader();
        this.distanceFieldFont = new DistanceFieldFont(Gdx.files.internal("font/dff.fnt"),
                Gdx.files.internal("font/dff.png"), false);
        this.distanceFieldFont.setDistanceFieldSmoothing(1);
    }

    /**
     * Scale is reset to 1 because fontScale multiplies the given transform in place. Fresh
     * matrices are taken as unscaled. They reach the batch only at the next begin().
     */
    void setMatrix(Matrix4 projection, Matrix4 transform) {
        this.projection = projection;
        this.transform = transform;
        scaleX = 1;
        scaleY = 1;
    }

    boolean isBeginCalled() {
        return beginCalled;
    }

    void begin() {
        spriteBatch.setProjectionMatrix(projection);
        spriteBatch.setTransformMatrix(transform);
        // Keeps the batch's current shader so end() can put it back after the distance-field text
        // is drawn.
        tmpShaderProgram = spriteBatch.getShader();
        spriteBatch.setShader(shaderProgram);
        spriteBatch.begin();

        Gdx.gl.glDepthMask(true);
        beginCalled = true;
    }

    void end() {
        spriteBatch.end();
        beginCalled = false;
        // Restores only if begin() saved a shader, so calling end() without begin() leaves the
        // shader as it was.
        if (tmpShaderProgram != null) {
            spriteBatch.setShader(tmpShaderProgram);
        }
        tmpShaderProgram = null;
    }

    void dispose() {
        distanceFieldFont.dispose();
        shaderProgram.dispose();
    }

    public void setColor(Color color) {
        distanceFieldFont.setColor(color);
    }

    /**
     * Sets the text size
     */
    public void fontScale(float scl) {
        // The transform is scaled in place, so the matrix accumulates every call, and scaleX and
        // scaleY hold the product too. The batch is restarted because begin() is where the
        // changed transform is handed to it.
        transform.scale(scl, scl, scl);
        scaleX *= scl;
        scaleY *= scl;
        if (beginCalled) {
            end();
        }
        begin();
    }

    /**
     * Sets the smoothing width of the distance field font (to define the width of font outlines)
     */
    public void setDistanceFieldSmoothing(float smoothing) {
        distanceFieldFont.setDistanceFieldSmoothing(smoothing);
    }

    public void draw(String text) {
        draw(text, 0, 0);
    }

    public void draw(String text, float x, float y) {
        // Drawing starts the batch lazily; the caller still has to call end().
        if (!beginCalled) {
            begin();
        }
        // Positions are divided by the scale so x and y stay in unscaled units. For example, at
        // scale 0.5, x = 10 becomes 20 in the scaled space, which lands back at 10.
        distanceFieldFont.draw(spriteBatch, text, x / scaleX, y / scaleY);
    }

}
