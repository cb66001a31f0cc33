/*
 * Checks that a dynamic mesh, rebuilt and removed many times inside a 40-vertex pool, keeps each
 * part at the offset its build wrote it. It also checks that compacting the pool leaves another
 * mesh's vertices untouched. The steps go through GraphicsWindowTest.Painter, one step per frame,
 * and each rebuilds the two-part mesh. The last step records offsets relative to the allocation
 * and exits the app.
 */
package lab.mars.sim.core.graphics;

import static lab.mars.sim.core.graphics.DrawablePartBuilderTest.vertex;
import static lab.mars.sim.core.graphics.GraphicsWindowTest.step;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.badlogic.gdx.Gdx;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import lab.mars.sim.core.util.versioned.simple.change;

import org.junit.jupiter.api.Test;

/**
 * A pool of 40 vertices, so that the rebuilds of a dynamic mesh compact it, some of them between
 * the parts of one build.
 */
class MeshRebuildTest {

    @Test
    void rebuilt_and_removed_meshes_keep_their_vertices_when_the_pool_compacts() throws Exception {
        // Set before any drawable is created, so the window's pool is this small.
        GraphicsWindow.maxVertices = 40;
        // The first part is one line of 2 vertices and the second is two lines of 4. That is where
        // the asserted offsets of 0 and 2 come from.
        Consumer<DrawablePartBuilder> twoParts = b -> b.newPart(ShapeType.Lines).line(0, 0, 0, 1, 0, 0)
                .newPart(ShapeType.Lines).line(0, 0, 0, 0, 1, 0).line(0, 0, 0, 0, 0, 1);
        MeshDrawable mesh = new MeshDrawable(twoParts);
        // A single line ending at (7, 7, 7). The x of its second vertex is read back at the end.
        MeshDrawable other = new MeshDrawable(b -> b.newPart(ShapeType.Lines).line(0, 0, 0, 7, 7, 7));
        Map<String, Object> seen = new ConcurrentHashMap<>();

        List<change> steps = new ArrayList<>();
        steps.add(step(states -> {
            states.put("other", other);
            states.put("mesh", mesh);
        }));
        // 6 vertices a build: the 7th build compacts after its first part
        for (int i = 0; i < 8; i++)
            steps.add(step(states -> mesh.rebuildShape(twoParts)));
        // removed, then put back rebuilt: its allocation is freed once
        steps.add(step(states -> states.remove("mesh")));
        steps.add(step(states -> states.put("mesh", mesh.rebuildShape(twoParts))));
        for (int i = 0; i < 8; i++)
            steps.add(step(states -> mesh.rebuildShape(twoParts)));
        steps.add(step(states -> {
            // Offsets are taken from the allocation's start, so they hold wherever compaction
            // moved the mesh.
            int start = mesh.allocation.item().offset_in_vertex;
            seen.put("part offsets", List.of(mesh.parts.get(0).meshPart.offset - start, mesh.parts.get(1).meshPart.offset - start));
            // Reads the x of the other mesh's second vertex. A value of 7 means no compaction
            // overwrote it.
            seen.put("other's end", vertex(other.parts, other.parts.get(0).meshPart.offset + 1)[0]);
            Gdx.app.exit();
        }));

        // A fresh FrameGrab is never armed here. It only paces the steps one frame apart.
        Thread main = new Thread(new GraphicsWindowTest.Painter(new GraphicsWindowTest.FrameGrab(), steps)::_main);
        main.start();
        main.join(60_000);

        assertEquals(List.of(0, 2), seen.get("part offsets"), "each part where its build wrote it");
        assertEquals(7f, seen.get("other's end"), "the other mesh's vertices are its own");
    }
}
