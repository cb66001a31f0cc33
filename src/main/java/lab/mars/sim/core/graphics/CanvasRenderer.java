/*
 * Immediate-mode 2D drawing into an offscreen frame buffer, whose picture is then drawn to the
 * screen through the caller's SpriteBatch. A frame starts with begin, which saves the caller's
 * matrices, binds the frame buffer and clears it. Drawing calls then batch lines, triangles and
 * distance-field text, switching between the shape renderer and the SpriteBatch as the kind of
 * primitive changes. end closes whatever batch is open, unbinds the buffer and draws a centred
 * region of its texture with the saved matrices. Colour, font scale and the open batch kind
 * persist across calls, so begin must come before any drawing and end after it.
 */
package lab.mars.sim.core.graphics;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.DistanceFieldFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.graphics.glutils.ImmediateModeRenderer;
import com.badlogic.gdx.graphics.glutils.ImmediateModeRenderer20;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector2;

import lab.mars.sim.core.graphics.util.WidthHeight;

public class CanvasRenderer {
    private final ImmediateModeRenderer renderer;
    private final OrthographicCamera camera;
    private final Color color = new Color(1, 1, 1, 1);
    /**
     * Packed form of color, cached so each vertex does not repack it; setColor keeps the two in
     * step.
     */
    private float colorBits = color.toFloatBits();
    private final Vector2 tmp = new Vector2();
    /**
     * Kind of batch currently open, either the shape renderer's primitive type or SpriteBatch for
     * text; null when none is open.
     */
    private ShapeType shapeType;

    private final FrameBuffer fbo;
    private final Texture texture;
    private final TextureRegion fboRegion;

    private final SpriteBatch spriteBatch;
    private final ShaderProgram textShader, textureShader;
    final DistanceFieldFont distanceFieldFont;
    private final Matrix4 projection, transform;
    /**
     * Font scale recorded by fontScale; text positions are divided by it because the SpriteBatch
     * transform multiplies them back. begin resets both to 1.
     */
    private float scaleX = 1, scaleY = 1;
    /**
     * Static, so one instance is shared by every renderer; each info call overwrites the object
     * the previous call returned.
     */
    private static final WidthHeight infowh = new WidthHeight();
    private final GlyphLayout layout;
    /**
     * Chosen in begin; it decides both the clear alpha and the shader end uses to draw the buffer.
     */
    private boolean noBackground;

    public CanvasRenderer(SpriteBatch spriteBatch) {
        // Uses 5000 vertices and a frame buffer the size of the current window.
        this(spriteBatch, 5000, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
    }

    public CanvasRenderer(SpriteBatch spriteBatch, int maxVertices, int width, int height) {
        this.spriteBatch = spriteBatch;
        textShader = DistanceFieldFont.createDistanceFieldShader();
        textureShader = createDefaultShader();
        distanceFieldFont = new DistanceFieldFont(
                Gdx.files.internal("font/dff.fnt"),
                Gdx.files.internal("font/dff.png"),
                false);
        distanceFieldFont.setDistanceFieldSmoothing(1);
        // Built with per-vertex colour, no normals and no texture coordinates, so every vertex
        // call below is preceded by a color call.
        renderer = new ImmediateModeRenderer20(maxVertices, false, true, 0);
        // The camera spans the window size, not the frame buffer's width and height.
        camera = new OrthographicCamera(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());

        fbo = new FrameBuffer(Pixmap.Format.RGBA8888, width, height, false);
        texture = fbo.getColorBufferTexture();
        fboRegion = new TextureRegion(texture);
        // Frame buffer textures come out upside down when drawn with SpriteBatch, so the region is
        // flipped vertically.
        fboRegion.flip(false, true);

        projection = new Matrix4();
        transform = new Matrix4();
        layout = new GlyphLayout();
    }

    public CanvasRenderer setColor(Color color) {
        return setColor(color.r, color.g, color.b, color.a);
    }

    /**
     * Updates the vertex colour cache and the font colour together, so shapes and text drawn
     * afterwards match.
     */
    public CanvasRenderer setColor(float r, float g, float b, float a) {
        color.set(r, g, b, a);
        colorBits = color.toFloatBits();
        distanceFieldFont.setColor(color);
        return this;
    }

    /**
     * Returns the internal Color itself; changing it directly refreshes neither colorBits nor the
     * font colour.
     */
    public Color getColor() {
        return color;
    }

    /**
     * Starts a frame. It copies the caller's matrices for end to restore, resets the font scale,
     * points the SpriteBatch at the canvas camera with an identity transform, and redirects
     * rendering into the frame buffer.
     */
    void begin(Matrix4 projection, Matrix4 transform, boolean noBackground) {
        this.noBackground = noBackground;
        this.projection.set(projection);
        this.transform.set(transform);
        scaleX = 1;
        scaleY = 1;

        spriteBatch.getProjectionMatrix().set(camera.combined);
        spriteBatch.getTransformMatrix().idt();

        fbo.begin();

        // Clears to white: opaque normally, fully transparent with noBackground, so that end's
        // shader can drop the untouched pixels.
        Gdx.gl.glClearColor(1, 1, 1, noBackground?0:1);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
    }

    /**
     * Builds the SpriteBatch shader end uses when noBackground is set. It discards fragments whose
     * texture alpha is zero or less and otherwise outputs the texel unchanged, ignoring vertex
     * colour. Throws IllegalArgumentException carrying the compile log if compilation fails.
     */
    private static ShaderProgram createDefaultShader() {
        String vertexShader = "attribute vec4 a_position;\n"
                + "attribute vec4 a_color;\n"
                + "attribute vec2 a_texCoord0;\n"
                + "uniform mat4 u_projTrans;\n"
                + "varying vec4 v_color;\n"
                + "varying vec2 v_texCoords;\n"
                + "\n"
                + "void main()\n"
                + "{\n"
                + "   v_color = a_color;\n"
                + "   v_color.a = v_color.a * (255.0/254.0);\n"
                + "   v_texCoords = a_texCoord0;\n"
                + "   gl_Position =  u_projTrans * a_position;\n"
                + "}\n";
        String fragmentShader = "#ifdef GL_ES\n"
                + "#define LOWP lowp\n"
                + "precision mediump float;\n"
                + "#else\n"
                + "#define LOWP \n"
                + "#endif\n"
                + "varying LOWP vec4 v_color;\n"
                + "varying vec2 v_texCoords;\n"
                + "uniform sampler2D u_texture;\n"
                + "void main()\n"
                + "{\n"
                + "vec4 texColor = texture2D(u_texture, v_texCoords);\n"
                + "    if(texColor.a <= 0.0)\n"
                + "        discard;"
                + "  gl_FragColor = texColor;\n"
                + "}";

        ShaderProgram shader = new ShaderProgram(vertexShader, fragmentShader);
        if (shader.isCompiled() == false)
            throw new IllegalArgumentException("Error compiling shader: " + shader.getLog());
        return shader;
    }


    void end(int width, int height) {
        // Flushes any open shape or text batch while the buffer is still bound, so pending
        // vertices land in the buffer before it is unbound.
        auto_end();
        fbo.end();
        // Restores the projection and transform the caller passed to begin, so the buffer is
        // placed in the caller's space.
        spriteBatch.setProjectionMatrix(projection);
        spriteBatch.setTransformMatrix(transform);
        spriteBatch.setShader(noBackground ? textureShader : null);
        spriteBatch.begin();

        Gdx.gl.glDepthMask(true);

        // A zero in either dimension means the whole window is used; for example end(0, 300) draws
        // a window-sized region.
        if (width == 0 || height == 0) {
            width = Gdx.graphics.getWidth();
            height = Gdx.graphics.getHeight();
        }
        // Selects a width by height region centred in the texture, using integer division. For a
        // 1920x1080 buffer and an 800x600 region the origin is (560, 240). setRegion recomputes
        // texture coordinates unflipped, so the vertical flip has to be reapplied every time.
        fboRegion.setRegion((texture.getWidth() - width) / 2, (texture.getHeight() - height) / 2, width, height);
        fboRegion.flip(false, true);

        // Centres the drawn region on the origin of the caller's transform.
        spriteBatch.draw(fboRegion, -width / 2, -height / 2);
        spriteBatch.end();
        // Puts the default shader back so the caller's later batches are not affected by the
        // discard shader.
        spriteBatch.setShader(null);
    }

    /**
     * Opens the batch for the requested primitive kind, closing a different open one first.
     * Repeated calls with the same kind return at once, so consecutive lines share one batch,
     * while alternating between lines and text closes and reopens a batch on every switch.
     */
    private void auto_begin(ShapeType preferred) {
        if (this.shapeType == preferred) return;
        if (this.shapeType != null) {
            auto_end();
        }
        this.shapeType = preferred;
        if (this.shapeType == ShapeType.SpriteBatch)
            begin_text();
        else
            renderer.begin(camera.combined, shapeType.getGlType());
    }

    /**
     * Closes whichever batch is open and marks none as open; does nothing if nothing is open.
     */
    private void auto_end() {
        if (shapeType == null)
            return;
        if (this.shapeType == ShapeType.SpriteBatch)
            end_text();
        else
            renderer.end();
        this.shapeType = null;
    }

    private void begin_text() {
        // Distance-field fonts need their own shader to render; end_text restores the default
        // shader afterwards.
        spriteBatch.setShader(textShader);
        spriteBatch.begin();
    }

    private void end_text() {
        spriteBatch.end();
        spriteBatch.setShader(null);
    }

    /**
     * Replaces the SpriteBatch transform with a uniform scale and records it for the text methods.
     * With scale 2, text at x=100 is drawn at 50 in scaled space and so lands at 100. Also opens
     * the text batch.
     */
    public CanvasRenderer fontScale(float scl) {
        spriteBatch.setTransformMatrix(spriteBatch.getTransformMatrix().setToScaling(scl, scl, scl));
        scaleX = scaleY = scl;
        auto_begin(ShapeType.SpriteBatch);
        return this;
    }

    public CanvasRenderer setDistanceFieldSmoothing(float smoothing) {
        distanceFieldFont.setDistanceFieldSmoothing(smoothing);
        return this;
    }

    /**
     * Measures text with the current font settings without drawing it. The result is the shared
     * static WidthHeight, so read or copy its values before the next call.
     */
    public WidthHeight info(String text) {
        layout.setText(distanceFieldFont, text);
        return infowh.set(layout.width, layout.height);
    }


    public CanvasRenderer text(String text) {
        return text(text, 0, 0);
    }

    /**
     * Divides by the font scale so x and y stay in unscaled canvas units.
     */
    public CanvasRenderer text(String text, float x, float y) {
        auto_begin(ShapeType.SpriteBatch);
        distanceFieldFont.draw(spriteBatch, text, x / scaleX, y / scaleY);
        return this;
    }

    /**
     * halign is a libGDX Align value. The target width is 0 and wrapping is off, so alignment is
     * relative to x: centre alignment centres the text on x and right alignment ends it at x.
     */
    public CanvasRenderer text(String text, float x, float y, int halign) {
        auto_begin(ShapeType.SpriteBatch);
        distanceFieldFont.draw(spriteBatch, text, x / scaleX, y / scaleY, 0, halign, false);
        return this;
    }


    /**
     * Adds one segment to a Lines batch. Both vertices carry the current colour because the
     * renderer stores colour per vertex.
     */
    public final CanvasRenderer line(final float x, final float y, final float x2, final float y2) {
        auto_begin(ShapeType.Lines);
        renderer.color(colorBits);
        renderer.vertex(x, y, 0);
        renderer.color(colorBits);
        renderer.vertex(x2, y2, 0);
        return this;
    }

    public final CanvasRenderer line(Vector2 v0, Vector2 v1) {
        return line(v0.x, v0.y, v1.x, v1.y);
    }

    /**
     * Draws a line with thickness as a quad made of two triangles. Rotating the direction a
     * quarter turn gives the normal (y2-y1, x1-x2), which is normalised, scaled by half the width
     * and applied in both directions at each end. For (0,0) to (10,0) with width 4 the normal is
     * (0,-1) and the offset is (0,-2), giving corners (0,-2), (0,2), (10,-2) and (10,2). When both
     * ends coincide, nor leaves the zero vector and the triangles collapse.
     */
    public CanvasRenderer line(float x1, float y1, float x2, float y2, float width) {
        auto_begin(ShapeType.Triangles);
        final Vector2 t = tmp.set(y2 - y1, x1 - x2).nor();
        width *= 0.5f;
        float tx = t.x * width;
        float ty = t.y * width;
        renderer.color(colorBits);
        renderer.vertex(x1 + tx, y1 + ty, 0);
        renderer.color(colorBits);
        renderer.vertex(x1 - tx, y1 - ty, 0);
        renderer.color(colorBits);
        renderer.vertex(x2 + tx, y2 + ty, 0);
        renderer.color(colorBits);
        renderer.vertex(x2 - tx, y2 - ty, 0);
        renderer.color(colorBits);
        renderer.vertex(x2 + tx, y2 + ty, 0);
        renderer.color(colorBits);
        renderer.vertex(x1 - tx, y1 - ty, 0);
        return this;
    }

    public CanvasRenderer triangle(Vector2 v0, Vector2 v1, Vector2 v2) {
        return triangle(v0.x, v0.y, v1.x, v1.y, v2.x, v2.y);
    }

    /**
     * Filled triangle made of three vertices in the Triangles batch, each in the current colour.
     */
    public CanvasRenderer triangle(float x1, float y1, float x2, float y2, float x3, float y3) {
        auto_begin(ShapeType.Triangles);
        renderer.color(colorBits);
        renderer.vertex(x1, y1, 0);
        renderer.color(colorBits);
        renderer.vertex(x2, y2, 0);
        renderer.color(colorBits);
        renderer.vertex(x3, y3, 0);
        return this;
    }

    /**
     * Filled axis-aligned rectangle made of two triangles that share the corners (x+width,
     * y+height) and (x, y).
     */
    public CanvasRenderer rect(float x, float y, float width, float height) {
        auto_begin(ShapeType.Triangles);
        renderer.color(colorBits);
        renderer.vertex(x, y, 0);
        renderer.color(colorBits);
        renderer.vertex(x + width, y, 0);
        renderer.color(colorBits);
        renderer.vertex(x + width, y + height, 0);
        renderer.color(colorBits);
        renderer.vertex(x + width, y + height, 0);
        renderer.color(colorBits);
        renderer.vertex(x, y + height, 0);
        renderer.color(colorBits);
        renderer.vertex(x, y, 0);
        return this;
    }

    /**
     * The two diagonals of a size by size square centred on (x, y).
     */
    public CanvasRenderer x(float x, float y, float size) {
        float half = size / 2;
        line(x - half, y - half, x + half, y + half);
        return line(x - half, y + half, x + half, y - half);
    }

    public CanvasRenderer polyline(float[] vertices) {
        return polyline(vertices, 0, vertices.length);
    }

    /**
     * Joins consecutive points as separate segments; the shape is not closed. count is a number of
     * floats, not points, so three points need count 6. The loop stops two floats before the end
     * so that i+3 stays in range: offset 0 and count 6 give segments at i=0 and i=2. Fewer than
     * four floats draws nothing but still opens the Lines batch.
     */
    public CanvasRenderer polyline(float[] vertices, int offset, int count) {
        auto_begin(ShapeType.Lines);
        int n = offset + count - 2;
        for (int i = offset; i < n; i += 2) {
            final float x1 = vertices[i];
            final float y1 = vertices[i + 1];
            final float x2 = vertices[i + 2];
            final float y2 = vertices[i + 3];
            renderer.color(colorBits);
            renderer.vertex(x1, y1, 0);
            renderer.color(colorBits);
            renderer.vertex(x2, y2, 0);
        }
        return this;
    }


    /**
     * Releases the font, shape renderer, frame buffer and both shaders this renderer created; the
     * SpriteBatch passed in belongs to the caller and is not disposed here.
     */
    public void dispose() {
        distanceFieldFont.dispose();
        renderer.dispose();
        fbo.dispose();
        textShader.dispose();
        textureShader.dispose();
    }
}
