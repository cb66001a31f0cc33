/*
 * Collects position and packed-colour vertices into a float array and flushes them with one of
 * three shaders: opaque with depth writes, plain alpha blending, or order-independent
 * transparency. For the last mode, reset_OIT zeroes an atomic counter and a per-pixel head pointer
 * image and binds the storage images. end_OIT then draws with the list-building shader, and
 * finish_OIT waits for those writes and resolves the lists by drawing a four-vertex quad with
 * blending. A caller sets the matrix with begin, emits each vertex with color then vertex, and
 * flushes with end_opaque or end_OIT after the matching reset_ call. All of this needs the thread
 * that owns the GL context.
 */
package lab.mars.sim.core.graphics;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.GL30;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.graphics.glutils.VertexBufferObjectWithVAO;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.utils.BufferUtils;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

import org.boon.IO;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL31;
import org.lwjgl.opengl.GL42;

/**
 * Renderer for opaque, blended and order independent transparent geometry,
 * the latter using per-pixel fragment lists built and resolved in shaders.
 */
public class OITRenderer {
    public static final boolean ENABLE_ODT = true;
    /**
     * Scratch buffer holding the zero written into the atomic counter; being static, it is shared
     * by all renderers.
     */
    private static final IntBuffer tmpHandle = BufferUtils.newIntBuffer(1);

    /**
     * Size of the head pointer texture
     */
    public static final int MAX_FRAMEBUFFER_WIDTH = 2048;
    /**
     * reset_OIT clears a corner the size of the window, so the window must fit within 2048 by
     * 2048.
     */
    public static final int MAX_FRAMEBUFFER_HEIGHT = 2048;

    /**
     * Float index of the next vertex slot, advanced by vertexSize per vertex; numVertices counts
     * whole vertices.
     */
    private int vertexIdx;
    private int numVertices;
    private final Mesh mesh;
    private final ShaderProgram opaque_shader;
    private final ShaderProgram build_lists_shader;
    private final ShaderProgram resolve_lists_shader;
    private final int vertexSize;
    private final int colorOffset;
    private final Matrix4 projModelView = new Matrix4();
    private final float vertices[];
    private int head_pointer_texture;
    private int head_pointer_initializer;
    private int atomic_counter_buffer;
    private int fragment_storage_buffer;
    private int fragment_storage_texture;
    /**
     * Byte sizes of a uint and of an RGBA32UI texel, used to size the buffers below.
     */
    private final int sizeOfint = 4;
    private final int sizeOfvec4 = 16;

    /**
     * Constructs a new renderer with the default 5000 max vertices
     */
    public OITRenderer() {
        this(5000);
    }

    /**
     * Constructs a new renderer
     *
     * @param maxVertices the maximum vertices rendered per render call.
     */
    public OITRenderer(int maxVertices) {
        // Corners of the -1..1 square, ordered so that a triangle strip yields two triangles
        // covering it. This local shadows the vertices field until this.vertices is assigned
        // below.
        float[] vertices = new float[]{
                -1, -1,   // Bottom left.
                1, -1,    // Bottom right.
                -1, 1,     // Top left.
                1, 1,      // Top right.
        };
        // quad is a field initializer declared further down, but initializers run before the
        // constructor body, so it already exists here.
        quad.setVertices(vertices, 0, vertices.length);

        opaque_shader = build_opaque_shader();
        build_lists_shader = build_lists_shader();
        resolve_lists_shader = resolve_lists_shader();
        // Position takes 3 floats and ColorPacked takes 1, so vertexSize is 4 and colorOffset is
        // 3. Vertex k therefore uses floats 4k to 4k+2 for xyz and 4k+3 for colour, and the
        // default 5000 vertices need 20000 floats.
        mesh = new Mesh(false, maxVertices, 0, VertexAttribute.Position(), VertexAttribute.ColorPacked());
        this.vertices = new float[maxVertices * (mesh.getVertexAttributes().vertexSize / 4)];
        vertexSize = mesh.getVertexAttributes().vertexSize / 4;
        colorOffset = mesh.getVertexAttribute(VertexAttributes.Usage.ColorPacked).offset / 4;

        initOIT();
    }

    private final VertexBufferObjectWithVAO quad = new VertexBufferObjectWithVAO(true, 4,
            new VertexAttributes(new VertexAttribute(VertexAttributes.Usage.Position, 2, "a_position")));

    private void initOIT() {
        // Head pointer texture, one entry per pixel
        head_pointer_texture = Gdx.gl.glGenTexture();
        Gdx.gl.glBindTexture(GL20.GL_TEXTURE_2D, head_pointer_texture);
        // One unsigned head index per pixel, 2048*2048 = 4,194,304 entries. Passing null leaves
        // the contents undefined until reset_OIT clears them.
        Gdx.gl.glTexImage2D(GL20.GL_TEXTURE_2D, 0, GL30.GL_R32UI,
                MAX_FRAMEBUFFER_WIDTH, MAX_FRAMEBUFFER_HEIGHT,
                0, GL30.GL_RED_INTEGER, GL20.GL_UNSIGNED_INT, null);
        Gdx.gl.glBindTexture(GL20.GL_TEXTURE_2D, 0);

        // Helper buffer used to clear the above texture with zeros.
        head_pointer_initializer = Gdx.gl.glGenBuffer();
        final int total_pixels = MAX_FRAMEBUFFER_WIDTH * MAX_FRAMEBUFFER_HEIGHT;
        Gdx.gl.glBindBuffer(GL30.GL_PIXEL_UNPACK_BUFFER, head_pointer_initializer);
        // 4,194,304 uints of 4 bytes each make 16 MiB of zeros, filled once here so that each
        // reset is a copy on the GPU rather than a client upload.
        Gdx.gl.glBufferData(GL30.GL_PIXEL_UNPACK_BUFFER, total_pixels * sizeOfint, null, GL20.GL_STATIC_DRAW);
        ByteBuffer data = GL15.glMapBuffer(GL30.GL_PIXEL_UNPACK_BUFFER, GL15.GL_WRITE_ONLY);
        BufferUtils.clear(data, total_pixels * sizeOfint);
        GL15.glUnmapBuffer(GL30.GL_PIXEL_UNPACK_BUFFER);
        // Unbound, so other texture uploads read client memory again.
        Gdx.gl.glBindBuffer(GL30.GL_PIXEL_UNPACK_BUFFER, 0);

        // Create the atomic counters
        atomic_counter_buffer = Gdx.gl.glGenBuffer();
        Gdx.gl.glBindBuffer(GL42.GL_ATOMIC_COUNTER_BUFFER, atomic_counter_buffer);
        // Room for one uint counter; reset_OIT writes zero into it and binds it at binding point
        // 0.
        Gdx.gl.glBufferData(GL42.GL_ATOMIC_COUNTER_BUFFER, sizeOfint, null, GL15.GL_DYNAMIC_COPY);

        // Create the buffer used to store fragment data
        fragment_storage_buffer = Gdx.gl.glGenBuffer();
        Gdx.gl.glBindBuffer(GL31.GL_TEXTURE_BUFFER, fragment_storage_buffer);
        // three fragments per pixel on average
        final int length = total_pixels * 3;
        Gdx.gl.glBufferData(GL31.GL_TEXTURE_BUFFER,
                length * sizeOfvec4, null, GL15.GL_DYNAMIC_COPY);
        Gdx.gl.glBindTexture(GL31.GL_TEXTURE_BUFFER, 0);

        fragment_storage_texture = Gdx.gl.glGenTexture();
        Gdx.gl.glBindTexture(GL31.GL_TEXTURE_BUFFER, fragment_storage_texture);
        // Views the storage buffer as RGBA32UI texels so it can be bound as image unit 1.
        GL31.glTexBuffer(GL31.GL_TEXTURE_BUFFER, GL30.GL_RGBA32UI, fragment_storage_buffer);
        Gdx.gl.glBindTexture(GL31.GL_TEXTURE_BUFFER, 0);
    }


    /**
     * Must come before end_OIT. It zeroes the counter, clears the head pointers for the current
     * window size and binds both images.
     */
    public void reset_OIT() {
        // Reset the atomic counter
        Gdx.gl30.glBindBufferBase(GL42.GL_ATOMIC_COUNTER_BUFFER, 0, atomic_counter_buffer);
        tmpHandle.clear();
        tmpHandle.put(0);
        tmpHandle.flip();
        // clear, put and flip leave tmpHandle holding exactly one int, the zero that gets
        // uploaded.
        Gdx.gl30.glBufferSubData(GL42.GL_ATOMIC_COUNTER_BUFFER, 0, sizeOfint, tmpHandle);

        // Reset the head pointer texture
        Gdx.gl.glBindBuffer(GL30.GL_PIXEL_UNPACK_BUFFER, head_pointer_initializer);
        Gdx.gl.glBindTexture(GL20.GL_TEXTURE_2D, head_pointer_texture);
        // With a pixel unpack buffer bound, the final 0L is a byte offset into
        // head_pointer_initializer, so the texels are copied from its zeros.
        GL11.glTexSubImage2D(GL11.GL_TEXTURE_2D, 0,
                0, 0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight(),
                GL30.GL_RED_INTEGER, GL11.GL_UNSIGNED_INT, 0L);

        Gdx.gl.glBindTexture(GL20.GL_TEXTURE_2D, 0);
        Gdx.gl.glBindBuffer(GL30.GL_PIXEL_UNPACK_BUFFER, 0);

        // Bind the head pointer texture as an image unit for the shaders
        GL42.glBindImageTexture(0, head_pointer_texture, 0,
                false, 0,
                GL15.GL_READ_WRITE, GL30.GL_R32UI);

        // Bind the fragment storage texture
        GL42.glBindImageTexture(1, fragment_storage_texture, 0,
                false, 0,
                GL15.GL_WRITE_ONLY, GL30.GL_RGBA32UI);

        // Depth testing stays on so that transparent fragments behind opaque ones are discarded.
        // Depth writes are off so that transparent layers do not hide each other and all of them
        // reach the lists.
        Gdx.gl.glDisable(GL20.GL_CULL_FACE);
        Gdx.gl.glEnable(GL20.GL_DEPTH_TEST);
        Gdx.gl.glDepthMask(false);
    }

    /**
     * Without depth writes the blended result depends on draw order; finish_ODT turns depth writes
     * back on.
     */
    public void reset_ODT() {
        Gdx.gl.glEnable(GL20.GL_DEPTH_TEST);
        Gdx.gl.glDisable(GL20.GL_CULL_FACE);
        Gdx.gl.glDepthMask(false);
        Gdx.gl.glEnable(GL20.GL_BLEND);
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);

    }

    public void finish_ODT() {
        Gdx.gl.glDepthMask(true);
    }

    /**
     * Culling is disabled in every mode, so both faces of each triangle are drawn.
     */
    public void reset_opaque() {
        Gdx.gl.glEnable(GL20.GL_DEPTH_TEST);
        Gdx.gl.glDepthMask(true);
        Gdx.gl.glDisable(GL20.GL_CULL_FACE);
        Gdx.gl.glDisable(GL20.GL_BLEND);
    }

    /**
     * Flushes buffered vertices as triangles and rewinds the buffer; an empty buffer draws
     * nothing. vertexIdx counts floats, so 3 triangles (9 vertices) pass 36 to setVertices.
     */
    void end_opaque() {
        if (numVertices == 0) return;
        opaque_shader.begin();
        opaque_shader.setUniformMatrix("u_projModelView", projModelView);
        this.mesh.setVertices(vertices, 0, vertexIdx);
        this.mesh.render(opaque_shader, GL20.GL_TRIANGLES);
        opaque_shader.end();
        vertexIdx = 0;
        numVertices = 0;
    }

    /**
     * Same flush with the list-building shader; it relies on reset_OIT's bindings and is followed
     * by finish_OIT.
     */
    void end_OIT() {
        if (numVertices == 0) return;
        build_lists_shader.begin();
        build_lists_shader.setUniformMatrix("u_projModelView", projModelView);
        this.mesh.setVertices(vertices, 0, vertexIdx);
        this.mesh.render(build_lists_shader, GL20.GL_TRIANGLES);
        build_lists_shader.end();
        vertexIdx = 0;
        numVertices = 0;
    }

    /**
     * Draws the quad as a triangle strip with the resolve shader, blending its output over the
     * framebuffer; blending is left enabled afterwards.
     */
    void finish_OIT() {
        // The lists written through image units are complete before the resolve pass reads them.
        GL42.glMemoryBarrier(GL42.GL_SHADER_IMAGE_ACCESS_BARRIER_BIT);
        Gdx.gl.glEnable(GL20.GL_BLEND);
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
        resolve_lists_shader.begin();
        quad.bind(resolve_lists_shader);
        Gdx.gl20.glDrawArrays(GL20.GL_TRIANGLE_STRIP, 0, 4);
        quad.unbind(resolve_lists_shader);
        resolve_lists_shader.end();
    }

    void dispose() {
        opaque_shader.dispose();
        build_lists_shader.dispose();
        resolve_lists_shader.dispose();
        mesh.dispose();
        quad.dispose();
        Gdx.gl.glDeleteTexture(head_pointer_texture);
        Gdx.gl.glDeleteBuffer(head_pointer_initializer);
        Gdx.gl.glDeleteBuffer(atomic_counter_buffer);
        Gdx.gl.glDeleteBuffer(fragment_storage_buffer);
        Gdx.gl.glDeleteTexture(fragment_storage_texture);
    }

    /**
     * Both sources are read from the classpath, so the shaders directory must be on it.
     */
    private ShaderProgram loadShader(String vs, String fs) {
        String vertexShader = IO.read(OITRenderer.class.getClassLoader().getResourceAsStream(vs));
        String fragmentShader = IO.read(OITRenderer.class.getClassLoader().getResourceAsStream(fs));
        return new ShaderProgram(vertexShader, fragmentShader);
    }

    private ShaderProgram build_opaque_shader() {
        return loadShader("shaders/opaque_shader.vert", "shaders/opaque_shader.frag");
    }

    private ShaderProgram build_lists_shader() {
        return loadShader("shaders/build_lists.vert", "shaders/build_lists.frag");
    }

    private ShaderProgram resolve_lists_shader() {
        return loadShader("shaders/resolve_lists.vert", "shaders/resolve_lists.frag");
    }

    /**
     * Copies the matrix, so the caller may reuse its own; the copy is uploaded at the next flush.
     */
    public void begin(final Matrix4 projModelView) {
        this.projModelView.set(projModelView);
    }

    /**
     * Every color overload writes the colour slot of the vertex that vertex() will fill next, so
     * color must come first. A vertex given no colour keeps whatever value its slot held from
     * earlier use.
     */
    public void color(final Color color) {
        vertices[vertexIdx + colorOffset] = color.toFloatBits();
    }

    public void color(float r, float g, float b, float a) {
        vertices[vertexIdx + colorOffset] = Color.toFloatBits(r, g, b, a);
    }

    public void color(float colorBits) {
        vertices[vertexIdx + colorOffset] = colorBits;
    }

    /**
     * Writing more than maxVertices vertices before a flush makes these array writes throw
     * ArrayIndexOutOfBoundsException.
     */
    public void vertex(final float x, final float y, final float z) {
        final int idx = vertexIdx;
        this.vertices[idx] = x;
        this.vertices[idx + 1] = y;
        this.vertices[idx + 2] = z;
        vertexIdx += vertexSize;
        numVertices++;
    }
}
