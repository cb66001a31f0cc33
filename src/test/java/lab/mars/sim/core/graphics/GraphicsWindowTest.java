/*
 * Drives a real graphics window end to end. A Painter hands the window a fixed list of steps. Each
 * step either puts drawables into the shared states map or reads back what the frame before it
 * built. FrameGrab is drawn after everything else in every frame, and it does two jobs: it holds
 * back the Painter so each step sees a finished draw, and it reads the back buffer back when
 * armed. The test thread only starts the painter's main loop on its own thread and joins it. Steps
 * copy what they observe into a concurrent map, which is asserted once the window has closed.
 */
package lab.mars.sim.core.graphics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g3d.Renderable;
import com.badlogic.gdx.graphics.g3d.utils.CameraInputController;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Pool;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import lab.mars.sim.core.graphics.util.ColorSpectrum;
import lab.mars.sim.core.graphics.util.EvenSimplerPainter;
import lab.mars.sim.core.graphics.util.chart.GridChart;
import lab.mars.sim.core.graphics.util.chart.LineChart;
import lab.mars.sim.core.util.Return;
import lab.mars.sim.core.util.versioned.simple.change;
import lab.mars.windr.agentSimArch.state.StateMap;
import lab.mars.windr.simUtility.agent.SimUtilityAgentStateName;
import lab.mars.windr.simUtility.drawer.drawable.StaticDrawableFactory;
import lab.mars.windr.simUtility.drawer.radar.RadarDrawer;
import lab.mars.windr.simUtility.model.radar.RadarEffectiveArea;
import lab.mars.windr.simUtility.model.ui.UIImage;

import org.junit.jupiter.api.Test;

class GraphicsWindowTest {

    /**
     * Drawn last, over everything: reads the finished frame back when asked to, and tells how many
     * painter steps a frame has been drawn after.
     */
    static class FrameGrab extends UIElement {
        /**
         * Set by a step and cleared by draw after one capture. It is volatile so that draw sees a
         * value written by a step.
         */
        volatile boolean armed;
        volatile Pixmap frame;
        /**
         * Number of steps whose wrapper has run. The Painter's wrapper raises it before the step
         * body runs, and the next draw copies it into drawn.
         */
        int applied;
        /**
         * Value of applied as of the latest draw. awaitDrawn blocks until it reaches a step count.
         * It is read and written only under this object's monitor.
         */
        private int drawn;

        FrameGrab() {
            // Integer.MAX_VALUE as the third argument is the depth UI elements are sorted by, so
            // this element comes after every other one and sees the finished frame.
            super(0, 0, Integer.MAX_VALUE);
        }

        @Override
        public void draw(SpriteBatch batch) {
            if (armed) {
                // Pushes sprites still queued in the batch to the GPU, so the read-back includes
                // the UI drawn earlier in this frame.
                batch.flush();
                frame = Pixmap.createFromFrameBuffer(0, 0, Gdx.graphics.getBackBufferWidth(), Gdx.graphics.getBackBufferHeight());
                armed = false;
            }
            // Runs on every draw, armed or not. Each frame publishes the step count and wakes
            // awaitDrawn, so the Painter can hand out at most one step per frame.
            synchronized (this) {
                drawn = applied;
                notifyAll();
            }
        }

        /**
         * Returns once a draw has run after `steps` wrappers ran. It waits in a loop because
         * notifyAll fires every frame and a wakeup can be spurious. For example, awaitDrawn(0)
         * returns at once, and awaitDrawn(2) returns on the first draw after the second step's
         * wrapper.
         */
        synchronized void awaitDrawn(int steps) throws InterruptedException {
            while (drawn < steps)
                wait();
        }
    }

    /**
     * Counts pixels that are the colour blended over the white canvas: white + t * (colour - white)
     * with the same t in every channel, t of at least a half.
     */
    static int countTinted(Pixmap frame, Color color) {
        Color pixel = new Color();
        int n = 0;
        for (int x = 0; x < frame.getWidth(); x++)
            for (int y = 0; y < frame.getHeight(); y++) {
                Color.rgba8888ToColor(pixel, frame.getPixel(x, y));
                // Solves white + t * (colour - white) for t in each channel. For a colour of (0.2,
                // 0.4, 0.6) blended at t = 0.8, the pixel is (0.36, 0.52, 0.68), and each channel
                // gives back t = 0.8. A pure white pixel gives t = 0 and is not counted.
                float tr = (1 - pixel.r) / (1 - color.r), tg = (1 - pixel.g) / (1 - color.g), tb = (1 - pixel.b) / (1 - color.b);
                // The 0.1 tolerance absorbs 8-bit rounding between channels.
                if (tr > 0.5f && Math.abs(tr - tg) < 0.1f && Math.abs(tr - tb) < 0.1f)
                    n++;
            }
        return n;
    }

    /**
     * A 16×16 solid texture, so each UIImage covers a known square.
     */
    static Texture plain(Color color) {
        Pixmap pixmap = new Pixmap(16, 16, Pixmap.Format.RGBA8888);
        pixmap.setColor(color);
        pixmap.fill();
        return new Texture(pixmap);
    }

    /**
     * Hands each step on, with the grab put in the states, only once a frame has been drawn after
     * the one before it, however long a frame takes: a step reads what the draw of the step before
     * made.
     */
    static class Painter extends EvenSimplerPainter {
        final FrameGrab grab;
        final List<change> steps;
        /**
         * Index of the next step to hand out. It is also the count already handed out, which is
         * what awaitDrawn compares with drawn.
         */
        int next = 0;

        Painter(FrameGrab grab, List<change> steps) {
            this.grab = grab;
            this.steps = steps;
            timeInterval = 0.2f;
        }

        @Override
        protected change _init_draw() {
            // Sets translateUnits to 42 through the GUI proxy. The second step reads the
            // controller back from the states to show the config function reached it.
            c_guiproxy.call_bi(GUIProxy.config_func, (Consumer<CameraInputController>) c -> c.translateUnits = 42);
            // The first step takes the same path as later ones. Its awaitDrawn(0) returns at once.
            return _update_draw();
        }

        @Override
        protected change _update_draw() {
            // Null is returned once every step is handed out, or on interrupt, so no further
            // change is given.
            if (next == steps.size()) return null;
            try {
                // Blocks until a frame has been drawn after every step started so far. This is how
                // a step gets to read what the previous step's draw made.
                grab.awaitDrawn(next);
            } catch (InterruptedException e) {
                return null;
            }
            change step = steps.get(next++);
            // The wrapper puts the grab in the states and counts itself in applied before running
            // the body. The draw that follows then raises drawn to the new count.
            return (states, duration, remaining) -> {
                states.put("grab", grab);
                grab.applied++;
                return step.act(states, duration, remaining);
            };
        }
    }

    /**
     * Turns a body that takes the states into a change that reports Finish on its first call.
     */
    static change step(Consumer<Map<String, Object>> body) {
        return (states, duration, remaining) -> {
            body.accept(states);
            return Return.Finish;
        };
    }

    @Test
    void a_painter_shows_what_its_commits_put_in_the_states() throws Exception {
        // Steps run off the test thread. They record values here, and the asserts run only after
        // the window closes.
        Map<String, Object> seen = new ConcurrentHashMap<>();
        // A filled box is 6 faces of 2 triangles each, which gives the 36 vertices asserted below.
        MeshDrawable box = new MeshDrawable(b -> b.newPart().setMaterial(Color.RED).box_filled(0, 0, 0, 40, 40, 40));
        GridChart grid = new GridChart("x", "y", 200, 200, 50, 4, 4);
        LineChart chart = new LineChart("time", "value");
        for (int i = 0; i < 50; i++)
            chart.add("a", i, (float) Math.sin(i / 5.0)).add("b", i, (float) Math.cos(i / 5.0));
        TextDrawable text = new TextDrawable(r -> r.draw("text"));
        CanvasDrawable canvas = new CanvasDrawable(100, 100, r -> r.setColor(Color.BLUE).x(0, 0, 80));
        StaticModelDrawable model = StaticDrawableFactory.INSTANCE.newUAV();
        FrameGrab grab = new FrameGrab();
        RadarEffectiveArea area = new RadarEffectiveArea();
        area.setRadarEffectiveArea(List.of(List.of(new Vector3(), new Vector3(0, 9, 0)), List.of(new Vector3(), new Vector3(9, 0, 0))));
        // r1 and r2 both name this one state map. RadarDrawer therefore builds two lobes from the
        // same area, stored under r1radarDrawable and r2radarDrawable.
        StateMap<Enum<?>, ?> radar = new StateMap<>();
        radar.put(SimUtilityAgentStateName.RadarEffectiveArea, area);
        Array<Renderable> renderables = new Array<>();
        Pool<Renderable> pool = new Pool<>() {
            @Override
            protected Renderable newObject() {
                return new Renderable();
            }
        };

        // The steps run in order. Step one fills the states. Step two reads what the first frame
        // built, then changes the box and grid and arms the grab. Step three reads the rebuilt
        // shapes and the grabbed frame. Step four exits the app, which ends _main.
        Painter painter = new Painter(grab, List.of(
                step(states -> {
                    states.put("box", box);
                    states.put("grid", grid);
                    states.put("chart", chart);
                    states.put("text", text);
                    states.put("canvas", canvas);
                    states.put("model", model);
                    // the later image has the lower depth: the sort, not the order, puts magenta on top
                    states.put("magenta", new UIImage(plain(Color.MAGENTA), 10, 10, 2));
                    states.put("cyan", new UIImage(plain(Color.CYAN), 20, 20, 1));
                    text.translation.set(-300, -300, 0);
                    canvas.translation.set(250, -250, 0);
                    grid.translation.set(0, -200, 0);
                    states.put("r1", radar);
                    states.put("r2", radar);
                    // The update is called directly with the states, and it adds the radar meshes
                    // under keys derived from the given names.
                    new RadarDrawer(List.of("r1", "r2")).update(states, 0, 0);
                }),
                step(states -> {
                    seen.put("box vertices", box.parts.get(0).meshPart.size);
                    seen.put("radar lobes", List.of(((MeshDrawable) states.get("r1radarDrawable")).parts.get(0).meshPart.size,
                            ((MeshDrawable) states.get("r2radarDrawable")).parts.get(0).meshPart.size));
                    // The box has a single part, so this yields one renderable from the pool.
                    box.getRenderables(renderables, pool);
                    seen.put("box renderables", renderables.size);
                    seen.put("renderable at global transform", Arrays.equals(renderables.get(0).worldTransform.val, box.globalTransform.val));
                    seen.put("grid parts", grid.parts.size);
                    seen.put("grid surface height", grid.parts.get(1).meshPart.halfExtents.y);
                    seen.put("model loaded", model.loaded);
                    seen.put("canvas at", canvas.globalTransform.getTranslation(new Vector3()));
                    seen.put("text at", text.localTransform.getTranslation(new Vector3()));
                    seen.put("camera controller", ((CameraInputController) states.get(GraphicsWindow.CAMERA_INPUT_CONTROLLER)).translateUnits);

                    // Rebuilt as lines with 48 vertices, more than the filled build's 36. Step
                    // three checks that the bigger part still fits inside the box's allocation.
                    box.rebuildShape(b -> b.newPart(ShapeType.Lines).setMaterial(Color.BLACK).box_line(0, 0, 0, 40, 40, 40));
                    // The new values show in the surface only after refreshShape. Step three reads
                    // the half-height it produces.
                    grid.put(0, 0, 1).put(4, 4, 9).refreshShape();
                    // The capture happens inside the same draw that releases step three, before
                    // drawn is raised. That guarantees grab.frame is set by the time step three
                    // reads it.
                    grab.armed = true;
                }),
                step(states -> {
                    seen.put("rebuilt box vertices", box.parts.get(0).meshPart.size);
                    seen.put("rebuilt box primitive", box.parts.get(0).meshPart.primitiveType);
                    DrawablePartBuilder.Allocation allocation = box.allocation.item();
                    // Offset plus the 48 line vertices must end inside the range the allocation
                    // reserved.
                    seen.put("rebuilt box within its allocation", box.parts.get(0).meshPart.offset + 48 <= allocation.offset_in_vertex + allocation.max_vertices);
                    seen.put("refreshed grid surface height", grid.parts.get(1).meshPart.halfExtents.y);
                    seen.put("frame", grab.frame);
                }),
                step(states -> Gdx.app.exit())));

        // Running _main on its own thread lets the test bound it with a join timeout.
        Thread main = new Thread(painter::_main);
        main.start();
        main.join(60_000);
        assertFalse(main.isAlive(), "closing the window ends _main()");

        assertEquals(36, seen.get("box vertices"));
        assertEquals(List.of(12, 12), seen.get("radar lobes"), "one lobe a radar of the list, white by default");
        assertEquals(1, seen.get("box renderables"));
        assertEquals(true, seen.get("renderable at global transform"));
        assertEquals(5, seen.get("grid parts"));
        assertEquals(0f, seen.get("grid surface height"));
        assertEquals(true, seen.get("model loaded"));
        assertEquals(new Vector3(250, -250, 0), seen.get("canvas at"));
        assertEquals(new Vector3(-300, -300, 0), seen.get("text at"));
        assertEquals(42f, seen.get("camera controller"));

        assertEquals(48, seen.get("rebuilt box vertices"));
        assertEquals(GL20.GL_LINES, seen.get("rebuilt box primitive"));
        assertEquals(true, seen.get("rebuilt box within its allocation"), "a bigger rebuild must not write over the next drawable");
        // The 0.2 tolerance allows for float error in the refreshed surface's half-extent.
        assertEquals(25f, (float) seen.get("refreshed grid surface height"), 0.2f);

        Pixmap frame = (Pixmap) seen.get("frame");
        ColorSpectrum spectrum = new ColorSpectrum();
        // More than 100 tinted pixels for a series shows its line was drawn in the colour
        // ColorSpectrum gives that name.
        assertTrue(countTinted(frame, spectrum.getColorFor("a")) > 100, "series a is drawn in its colour");
        assertTrue(countTinted(frame, spectrum.getColorFor("b")) > 100, "series b is drawn in its colour");
        Color overlap = new Color();
        // (22, 22) lies where both 16-pixel squares cover: magenta's starts at 10 and cyan's at
        // 20.
        Color.rgba8888ToColor(overlap, frame.getPixel(22, 22));
        assertEquals(Color.MAGENTA, overlap);
    }
}
