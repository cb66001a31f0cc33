/*
 * Runs three DrawablePartBuilder checks inside a single libGDX application, because the builder's
 * mesh needs a GL context. The checks cover how fixed and dynamic allocations are placed, how
 * compaction moves them, and how empty parts are dropped. Any failure is collected inside create
 * and thrown again on the test thread once the application has exited.
 */
package lab.mars.sim.core.graphics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;
import com.badlogic.gdx.utils.Array;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The builder's mesh needs a GL context, so the checks run in the create() of an application.
 */
class DrawablePartBuilderTest {

    /**
     * The test assumes seven floats per vertex, the first three being the position.
     */
    static final int FLOATS_PER_VERTEX = 7;

    static float[] vertex(Array<DrawablePart> parts, int vertexIdx) {
        float[] read = new float[3];
        // vertexIdx counts vertices from the start of the mesh, not from the start of the part.
        parts.get(0).meshPart.mesh.getVertices(vertexIdx * FLOATS_PER_VERTEX, 3, read);
        return read;
    }

    /**
     * This is not a test on its own; allocation_rules calls it inside the GL context.
     */
    void allocations_are_compacted_when_the_tail_is_short() {
        DrawablePartBuilder builder = new DrawablePartBuilder(30);
        LinkedList.Node<DrawablePartBuilder.Allocation> a = builder.alloc(10), b = builder.alloc(10), c = builder.alloc(10);
        assertEquals(20, c.item().offset_in_vertex);
        // The three allocations of 10 fill all 30 vertices, so no room is left even for 1.
        assertNull(builder.alloc(1));
        // dealloc(null) is accepted and has no effect.
        builder.dealloc(null);

        Array<DrawablePart> parts = new Array<>();
        builder.begin(c.item(), parts);
        // The first newPart gets no vertices; the second gets two.
        builder.newPart().newPart().vertex(7, 8, 9).vertex(1, 2, 3);
        builder.make();
        // the part without vertices is dropped, and the offset is absolute
        assertEquals(1, parts.size);
        assertEquals(20, parts.get(0).meshPart.offset);
        assertEquals(2, parts.get(0).meshPart.size);

        List<Integer> moves = new ArrayList<>();
        // Receives the shift of each move, in vertices.
        c.item().move_update = moves::add;
        builder.dealloc(b);
        // After b is freed, c still ends at 30, so a request for 10 can be met only by closing b's
        // hole.
        LinkedList.Node<DrawablePartBuilder.Allocation> d = builder.alloc(10);
        // the hole left by b is closed: c slides down with its vertices, d takes the tail
        assertEquals(List.of(-10), moves);
        assertEquals(10, c.item().offset_in_vertex);
        assertEquals(20, d.item().offset_in_vertex);
        assertEquals(0, a.item().offset_in_vertex);
        // Mesh vertex 10 now holds c's first vertex, which shows the data moved along with the
        // offset.
        assertEquals(List.of(7f, 8f, 9f), List.of(vertex(parts, 10)[0], vertex(parts, 10)[1], vertex(parts, 10)[2]));
    }

    void a_dynamic_allocation_reserves_every_vertex_it_writes() {
        DrawablePartBuilder builder = new DrawablePartBuilder(30);
        // A size of 0 makes the allocation grow with what is written into it.
        LinkedList.Node<DrawablePartBuilder.Allocation> dynamic = builder.alloc(0);
        Array<DrawablePart> parts = new Array<>();
        builder.begin(dynamic.item(), parts);
        // Three edges of two endpoints each give 6 vertices.
        builder.newPart(ShapeType.Lines).triangle_line(0, 0, 0, 1, 0, 0, 0, 1, 0);
        builder.make();
        assertEquals(6, parts.get(0).meshPart.size);
        assertEquals(6, dynamic.item().max_vertices);
        // the next allocation starts after all six, not over the last three
        assertEquals(6, builder.alloc(5).item().offset_in_vertex);
    }

    void a_part_left_empty_in_a_rebuild_is_dropped() {
        DrawablePartBuilder builder = new DrawablePartBuilder(30);
        LinkedList.Node<DrawablePartBuilder.Allocation> a = builder.alloc(10);
        Array<DrawablePart> parts = new Array<>();
        builder.begin(a.item(), parts);
        // The first build writes part one with 1 vertex at offset 0 and part two with 2 vertices.
        builder.newPart().vertex(1, 1, 1).newPart().vertex(2, 2, 2).vertex(3, 3, 3);
        builder.make();
        builder.begin(a.item(), parts);
        // In the rebuild the first part is empty, and the second part's single vertex starts at
        // the beginning of the allocation.
        builder.newPart().newPart().vertex(4, 4, 4);
        builder.make();
        // The parts from the first build are replaced, not kept alongside the new ones.
        assertEquals(1, parts.size);
        assertEquals(0, parts.get(0).meshPart.offset);
        assertEquals(1, parts.get(0).meshPart.size);
    }

    /**
     * Runs the checks in the create() of an application, where a GL context is current.
     */
    static void inGLContext(Runnable checks) {
        List<Throwable> failures = new ArrayList<>();
        Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
        // Requests a GL 3.3 context for the mesh.
        config.setOpenGLEmulation(Lwjgl3ApplicationConfiguration.GLEmulation.GL30, 3, 3);
        // The Lwjgl3Application constructor runs the application loop and returns only after the
        // application exits.
        new Lwjgl3Application(new ApplicationAdapter() {
            @Override
            public void create() {
                try {
                    checks.run();
                } catch (Throwable t) {
                    failures.add(t);
                }
                // Exiting right after the checks ends the application loop, so the test goes on.
                Gdx.app.exit();
            }
        }, config);
        // Only the first failure is reported.
        if (!failures.isEmpty()) throw new AssertionError(failures.get(0));
    }

    @Test
    void allocation_rules() {
        // All three checks share one application, so a failure in one skips the checks after it.
        inGLContext(() -> {
            allocations_are_compacted_when_the_tail_is_short();
            a_dynamic_allocation_reserves_every_vertex_it_writes();
            a_part_left_empty_in_a_rebuild_is_dropped();
        });
    }
}
