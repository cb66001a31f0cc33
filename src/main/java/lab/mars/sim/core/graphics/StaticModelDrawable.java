/*
 * Copies the first node with a given id out of a loaded Model into this drawable, then gives the
 * parts of that node and its children their own material copies. Parts whose materials are equal
 * share one copy within a load. The copies are tracked in a static map that is emptied before and
 * after each load. GraphicsWindow calls load on the render thread and throws if loaded is still
 * false afterwards.
 */
package lab.mars.sim.core.graphics;

import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.model.Node;
import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;

import java.util.HashMap;
import java.util.Map;

/**
 * Drawable built from one node of a loaded static model.
 */
public class StaticModelDrawable extends ModelDrawable {
    public final String model_id;
    public final String node_id;
    @Deprecated
    final Vector3 model_translation = new Vector3();
    @Deprecated
    final Quaternion model_rotation = new Quaternion(0, 0, 0, 1);
    @Deprecated
    final Vector3 model_scale = new Vector3(1, 1, 1);
    boolean loaded = false;
    /**
     * Each copy is both key and value. Lookups rely on libGDX Material equality (id plus
     * attributes), so an equal original finds its copy.
     */
    private static final Map<Material, Material> materials = new HashMap<>();

    public StaticModelDrawable(String model_id, String node_id) {
        this.model_id = model_id;
        this.node_id = node_id;
        // Starts unsolidified so the window's Drawable callback loads it the first time.
        this.solidified = false;
    }

    @Override
    public int unique_id() {
        return Constant.STATICMODELDRAWABLE_UNIQUE_ID;
    }

    void load(Model model, String node_id) {
        copyNodes(model.nodes, node_id);
        calculateTransforms(true);
    }

    private void copyNodes(final Array<Node> nodes, String nodeId) {
        for (int i = 0, n = nodes.size; i < n; i++) {
            final Node node = nodes.get(i);
            // Take the first node with the requested id
            if (nodeId.equals(node.id)) {
                set(node);
                loaded = true;
                break;
            }
        }
        materials.clear();
        invalidate(this);
        materials.clear();
    }

    private void invalidate(Drawable node) {
        Material copy;
        for (int i = 0, n = node.parts.size; i < n; i++) {
            DrawablePart part = node.parts.get(i);
            copy = materials.get(part.material);
            // A part already holding the copy is left alone; otherwise it takes the existing copy
            // or makes the first one.
            if (copy != part.material) {
                if (copy == null) {
                    part.material = part.material.copy();
                    materials.put(part.material, part.material);
                } else
                    part.material = copy;
            }
        }

        for (int i = 0, n = node.getChildCount(); i < n; i++)
            invalidate(node.getChild(i));
    }
}
