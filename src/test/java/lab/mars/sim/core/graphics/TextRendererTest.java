/*
 * Checks that two successive font scales combine, and that positions passed to draw stay in
 * unscaled units. It does this by recording where each glyph lands in a SpriteBatch subclass. The
 * test runs inside the GL context that DrawablePartBuilderTest provides.
 */
package lab.mars.sim.core.graphics;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Matrix4;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class TextRendererTest {

    @Test
    void text_positions_stay_in_unscaled_units_after_two_font_scales() {
        DrawablePartBuilderTest.inGLContext(() -> {
            List<Float> glyphX = new ArrayList<>();
            TextRenderer renderer = new TextRenderer(new SpriteBatch() {
                @Override
                public void draw(Texture texture, float[] spriteVertices, int offset, int count) {
                    // spriteVertices[offset] is the x of the glyph quad's first vertex.
                    glyphX.add(spriteVertices[offset]);
                    super.draw(texture, spriteVertices, offset, count);
                }
            });
            renderer.setMatrix(new Matrix4(), new Matrix4());
            renderer.fontScale(2);
            renderer.fontScale(3);
            renderer.draw("A", 0, 0);
            renderer.draw("A", 60, 0);
            renderer.end();
            // the transform scales by 6, so 60 apart on screen is 10 apart in the batch
            assertEquals(10, glyphX.get(1) - glyphX.get(0), 1e-3);
        });
    }
}
