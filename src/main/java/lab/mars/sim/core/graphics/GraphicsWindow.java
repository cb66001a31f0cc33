/*
 * Runs a libGDX window on its own daemon thread. Each frame it takes commits from a bounded queue
 * and applies them to a category map of drawables, then renders what the map holds. The Drawable
 * callback registered on that map solidifies drawables on this render thread, and solidify picks
 * mesh building or static model loading by unique_id. Drawing always goes in the same order: text,
 * canvases, lit 3D drawables, then UI elements by depth. create loads every model under the assets
 * directory before finishStart runs.
 */
package lab.mars.sim.core.graphics;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.graphics.g3d.environment.DirectionalLight;
import com.badlogic.gdx.graphics.g3d.utils.CameraInputController;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.utils.viewport.ExtendViewport;
import com.badlogic.gdx.utils.viewport.Viewport;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.function.Consumer;

import lab.mars.sim.core.util.MathUtils;
import lab.mars.sim.core.util.versioned.simple.commit;

import org.jctools.queues.QueueFactory;
import org.jctools.queues.spec.ConcurrentQueueSpec;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Window that applies queued commits to its drawables and renders them.
 */
public class GraphicsWindow extends ApplicationAdapter implements Solidifier {
    protected static final Logger log = LoggerFactory.getLogger(GraphicsWindow.class);
    public static final String CAMERA_INPUT_CONTROLLER = "CAMERA_INPUT_CONTROLLER";
    public static final String GLOBAL_SUN_LIGHT = "GLOBAL_SUN_LIGHT";
    static final Color clearColor = new Color(0.417f, 0.417f, 0.417f, 0f);
    /**
     * Commit queue capacity, read only by the constructor, so a change reaches only windows
     * created afterwards.
     */
    public static int max_frame_cache = 1;
    public static int maxVertices = 100000;
    public static float defaultWidth = 0.1f;
    public static String title = "";
    /**
     * Constant true, so every render recomputes the transforms of each text, canvas and 3D
     * drawable before drawing it.
     */
    public static final boolean auto_calculate_transform = true;
    /**
     * The queue is single-producer single-consumer, so only one thread may offer; update is the
     * polling side.
     */
    Queue<commit> cache;
    CameraInputController cameraInputController;
    private Camera camera;
    private Environment lights;
    private ModelBatch modelBatch;
    private SpriteBatch uiBatch;
    private BitmapFont uiFont;
    private SpriteBatch spriteBatch;
    private DrawablePartBuilder drawablePartBuilder;
    private TextRenderer textRenderer;
    private CanvasRenderer canvasRenderer;
    private Viewport viewport;
    private AssetManager assetManager;

    /**
     * Commit being applied; it stays set across renders until it reports finished, so one commit
     * can spread over several frames.
     */
    private commit current;
    private CategoryMap states;
    /**
     * Models loaded in create, keyed by the name the AssetManager gives each file;
     * StaticModelDrawable.model_id is looked up here.
     */
    private Map<String, Model> models;
    private final Matrix4 combinedMatrix = new Matrix4();
    private Runnable finishStart;

    public GraphicsWindow() {
        cache = QueueFactory.newQueue(ConcurrentQueueSpec.createBoundedSpsc(max_frame_cache));
        models = new HashMap<>();
        states = new CategoryMap();
        configureStateMap();
    }

    /**
     * Returns at once. The Lwjgl3Application constructor runs the window loop on the new thread
     * and returns only after the window closes, and only then does closeListener run. The daemon
     * flag keeps that thread from holding the JVM open.
     */
    public void startAsync(Runnable closeListener, Runnable finishStart) {
        this.finishStart = finishStart;
        Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
        config.setOpenGLEmulation(Lwjgl3ApplicationConfiguration.GLEmulation.GL30, 3, 3);
        config.setWindowedMode(800, 800);
        config.setWindowPosition(0, 30);
        // RGBA at 8 bits each, 32-bit depth, no stencil and 8 samples for multisampling.
        config.setBackBufferConfig(8, 8, 8, 8, 32, 0, 8);
        Thread t = new Thread(() -> {
            new Lwjgl3Application(this, config);
            if (closeListener != null)
                closeListener.run();
        });
        t.setDaemon(true);
        t.start();
    }

    /**
     * The Drawable callback links each drawable to this window and builds it once. It builds again
     * only after the solidified flag is cleared, as MeshDrawable.rebuildShape does. MeshDrawable's
     * second callback calls the drawable's own dispose.
     */
    private void configureStateMap() {
        states.category(Drawable.class, d -> {
            d.solidifier = this;// hook to operating thread
            if (!d.solidified) {
                solidify(d);
                d.solidified = true;
            }
        }, null);
        states.category(MeshDrawable.class, null, Drawable::dispose);
        states.category(TextDrawable.class, false);
        states.category(CanvasDrawable.class, false);
        states.category(UIElement.class, false);
    }

    /**
     * Spends this frame's delta time on queued commits: apply takes the time left and returns the
     * new time left, and the loop goes on while that is positive. Example: with 0.016 s left, if
     * apply returns 0.006 and current has finished, the next commit is polled and applied with
     * 0.006 s. If apply returns 0 instead, the frame ends and current resumes on the next render.
     * An empty queue also ends the loop.
     */
    private void update() {
        float stepDuration = Gdx.graphics.getDeltaTime();
        float frameDelta = stepDuration;
        while (true) {
            if (current != null && !current.finished()) {
                // Apply the runnables
                stepDuration = current.apply(states, stepDuration);
                if (MathUtils.sign(stepDuration) > 0) {
                    continue;
                }
            } else {
                // If current is null or finished, get the next
                current = cache.poll();
                if (current != null) {
                    if (log.isInfoEnabled()) {
                        // Logged when this frame's delta exceeds the new commit's duration,
                        // meaning drawing falls behind the commit stream.
                        if (frameDelta > current.duration)
                            log.info("draw slower than update! draw:" + frameDelta + "s " +
                                    "> update:" + current.duration + "s");
                    }
                    continue;
                }
            }
            return;
        }
    }

    @Override
    public void create() {
        modelBatch = new ModelBatch();
        spriteBatch = new SpriteBatch();
        uiBatch = new SpriteBatch();
        uiFont = new BitmapFont();
        //for normal drawable
        drawablePartBuilder = new DrawablePartBuilder(maxVertices);
        //for wordDrawable
        textRenderer = new TextRenderer(spriteBatch);
        //for canvasDrawable
        canvasRenderer = new CanvasRenderer(spriteBatch);

        // for global light effect
        lights = new Environment();
        lights.set(new ColorAttribute(ColorAttribute.AmbientLight, 0.4f, 0.4f, 0.4f, 1f));
        // Grey sun shining straight down along -y. It is also stored in states under
        // GLOBAL_SUN_LIGHT, as the camera controller is, so commits can reach both.
        DirectionalLight sun = new DirectionalLight().set(0.8f, 0.8f, 0.8f, 0f, -1f, 0f);
        lights.add(sun);

        // for projection
        camera = new PerspectiveCamera(67, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        camera.position.set(0f, 0f, 610f);
        camera.lookAt(0f, 0f, 0f);
        camera.up.set(0f, 1f, 0f);
        camera.near = 0.1f;
        camera.far = 10000.0f;
        camera.update();
        viewport = new ExtendViewport(Gdx.graphics.getWidth(), Gdx.graphics.getHeight(), camera);

        cameraInputController = new CameraInputController(camera);
        cameraInputController.translateUnits = 100;
        cameraInputController.pinchZoomFactor = 50;
        Gdx.input.setInputProcessor(cameraInputController);
        states.put(CAMERA_INPUT_CONTROLLER, cameraInputController);
        states.put(GLOBAL_SUN_LIGHT, sun);

        //static models
        assetManager = new AssetManager();
        // Relative to the working directory; when the folder is absent, no models are loaded.
        Path path = Paths.get("assets");
        if (Files.exists(path)) {
            try {
                // Queues every .g3dj and .g3db file in the tree; an IOException from Files.walk is
                // printed and create carries on.
                Files.walk(path)
                        .forEach(assetPath -> {
                            if (assetPath.toString().endsWith(".g3dj") ||
                                    assetPath.toString().endsWith(".g3db")) {
                                assetManager.load(assetPath.toString(), Model.class);
                            }
                        });
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Blocks until all queued models are loaded. The names are filtered again so that
        // dependency assets the AssetManager also loads, such as textures, stay out of the map.
        assetManager.finishLoading();
        for (String name : assetManager.getAssetNames()) {
            if (name.endsWith(".g3dj") || name.endsWith(".g3db")) {
                models.put(name, assetManager.get(name, Model.class));
            }
        }
        if (finishStart != null)
            finishStart.run();
    }

    /**
     * Commits are applied before the camera update and the clear, so every layer draws the state
     * as of this frame's last applied commit.
     */
    @Override
    public void render() {
        Gdx.graphics.setTitle(title + " @ " + Gdx.graphics.getFramesPerSecond() + " fps");
        update();
        //do rendering
        cameraInputController.update();
        Gdx.gl.glClearColor(clearColor.r, clearColor.g, clearColor.b, clearColor.a);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);
        Gdx.gl.glEnable(GL20.GL_DEPTH_TEST);

        //draw text
        for (TextDrawable textDrawable : states.<TextDrawable>retrieve(TextDrawable.class).values()) {
            // Text drawables without a draw method are skipped, and end is called only when that
            // method actually began the renderer.
            if (textDrawable.drawTextMethod == null) continue;
            if (auto_calculate_transform)
                textDrawable.calculateLocalTransform();
            textRenderer.setMatrix(camera.combined, textDrawable.localTransform);
            textDrawable.drawTextMethod.accept(textRenderer);
            if (textRenderer.isBeginCalled())
                textRenderer.end();
        }

        //draw canvas
        for (CanvasDrawable canvasDrawable : states.<CanvasDrawable>retrieve(CanvasDrawable.class).values()) {
            if (canvasDrawable.drawMethod == null) continue;
            if (auto_calculate_transform)
                canvasDrawable.calculateWorldTransform();
            canvasRenderer.begin(camera.combined, canvasDrawable.globalTransform, canvasDrawable.noBackground);
            canvasDrawable.drawMethod.accept(canvasRenderer);
            canvasRenderer.end(canvasDrawable.width, canvasDrawable.height);
        }

        //draw shapes
        modelBatch.begin(camera);
        // Each drawable goes straight to ModelBatch with the shared lights, so Drawable must be
        // usable as a libGDX renderable provider.
        for (Drawable drawable : states.<Drawable>retrieve(Drawable.class).values()) {
            if (auto_calculate_transform)
                drawable.calculateTransforms(true);
            modelBatch.render(drawable, lights);
        }
        modelBatch.end();

        //draw UI on top
        uiBatch.begin();
        //sort in order by depth
        List<UIElement> elements = new ArrayList<>(states.<UIElement>retrieve(UIElement.class).values());
        // Ascending depth: smaller values draw first and larger ones end up on top. Sorting a copy
        // leaves the map's own collection untouched.
        elements.sort(Comparator.comparingInt(element -> element.depth));
        for (UIElement element : elements)
            element.draw(uiBatch);
        uiBatch.end();
    }

    @Override
    public void resize(int width, int height) {
        viewport.update(width, height);
        // UI coordinates are window pixels with the origin at the bottom left, reset on every
        // resize.
        uiBatch.getProjectionMatrix().setToOrtho2D(0, 0, width, height);
    }

    @Override
    public void dispose() {
        modelBatch.dispose();
        spriteBatch.dispose();
        uiBatch.dispose();
        uiFont.dispose();
        drawablePartBuilder.dispose();
        textRenderer.dispose();
        canvasRenderer.dispose();
        assetManager.dispose();
    }

    /**
     * Indexed by unique_id: slot 0 builds meshes and slot 1 loads static model nodes. The raw
     * Consumer types let solidify pass any Drawable, so an id that does not match its class throws
     * ClassCastException inside the lambda.
     */
    private final Consumer[] solidifier = new Consumer[]{
            // mesh drawables : 0
            (Consumer<MeshDrawable>) n -> {
                // Nothing to build until rebuildShape supplies a shape; the drawable is still
                // marked solidified afterwards.
                if (n.newShape == null) return;
                // A fixed allocation is made once and reused by every rebuild of the same drawable.
                // A dynamic one (max_vertices 0) only grows while it is the last, so every build
                // takes a new one at the margin; compaction reclaims the old one.
                if (n.allocation == null || n.max_vertices == 0) {
                    drawablePartBuilder.dealloc(n.allocation);
                    n.allocation = drawablePartBuilder.alloc(n.max_vertices);
                    if (n.allocation == null) {
                        throw new RuntimeException("not enough memory for vertices!");
                    }
                    // When the builder moves this allocation by delta_offset, each part's mesh
                    // offset shifts by the same amount so it keeps addressing its own vertices.
                    n.allocation.item().move_update = delta_offset -> {
                        for (DrawablePart part : n.parts) {
                            part.meshPart.offset += delta_offset;
                        }
                    };
                }
                drawablePartBuilder.begin(n.allocation.item(), n.parts);
                n.newShape.accept(drawablePartBuilder);
                drawablePartBuilder.make();
            },

            // static models : 1
            (Consumer<StaticModelDrawable>) n -> {
                // loaded stays false when the model has no node with node_id, and that case is
                // turned into an exception here.
                n.load(models.get(n.model_id), n.node_id);
                if (!n.loaded) {
                    throw new RuntimeException("error loading " + n.model_id +
                            "+" + n.node_id + ", no specified node_id");
                }
            },
    };

    /**
     * Only slot 0, the mesh entry, exists, so dispose ignores every other id.
     */
    private final Consumer[] disposer = new Consumer[]{
            (Consumer<MeshDrawable>) n -> {
                drawablePartBuilder.dealloc(n.allocation);
                // A later rebuild then takes a new allocation instead of freeing this one again.
                n.allocation = null;
            },
    };

    /**
     * Ids outside the table are ignored, so a drawable type without a builder is left as it is.
     */
    @Override
    public <T extends Drawable> void solidify(T node) {
        int id = node.unique_id();
        if (0 <= id && id < solidifier.length) {
            solidifier[id].accept(node);
        }
    }

    @Override
    public void dispose(Drawable node) {
        int id = node.unique_id();
        if (0 <= id && id < disposer.length) {
            disposer[id].accept(node);
        }
    }
}
