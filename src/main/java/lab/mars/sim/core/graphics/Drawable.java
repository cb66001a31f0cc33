/*
 * Copies a libGDX model node into a tree of drawables and, at render time, hands out one pooled
 * Renderable for each enabled part. Transforms flow from the top down. calculateTransforms
 * rebuilds localTransform from translation, rotation and scale, then multiplies it by the parent's
 * globalTransform, so a parent must be computed before its children. GPU data is built lazily: the
 * first getRenderables call made with a solidifier set runs solidify once and marks it done, and
 * dispose goes back to that same solidifier.
 */
package lab.mars.sim.core.graphics;

import com.badlogic.gdx.graphics.g3d.Renderable;
import com.badlogic.gdx.graphics.g3d.RenderableProvider;
import com.badlogic.gdx.graphics.g3d.model.MeshPart;
import com.badlogic.gdx.graphics.g3d.model.Node;
import com.badlogic.gdx.graphics.g3d.model.NodePart;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Pool;

/**
 * A node of drawn parts and child drawables. translation, rotation and scale give
 * localTransform, and the parent's globalTransform times localTransform gives globalTransform.
 */
public class Drawable implements RenderableProvider, Indexable {
    /**
     * Set by the window when the drawable enters its states; it builds the parts on the render
     * thread whenever solidified is false.
     */
    Solidifier solidifier;
    /**
     * getRenderables reads this flag. Setting it back to false makes the next render call solidify
     * again.
     */
    protected boolean solidified = false;

    /**
     * For a shared drawable this is the same Array that every other shared drawable uses, so
     * nothing may be added to it.
     */
    public final Array<DrawablePart> parts;
    private final Array<Drawable> children;
    /**
     * Only set(Node) sets this field, on the children it creates. A drawable left with a null
     * parent uses its own localTransform as its globalTransform.
     */
    private Drawable parent;

    public final Vector3 translation = new Vector3();
    /**
     * The identity rotation (w = 1). Together with the unit scale it makes a fresh drawable's
     * local transform the identity.
     */
    public final Quaternion rotation = new Quaternion(0, 0, 0, 1);
    public final Vector3 scale = new Vector3(1, 1, 1);
    public final Matrix4 localTransform = new Matrix4();
    public final Matrix4 globalTransform = new Matrix4();

    public Drawable() {
        this(false);
    }

    /**
     * A shared drawable holds no parts or children of its own and uses the shared empty ones.
     */
    public Drawable(boolean shared) {
        parts = shared ? Constant.emptyParts : new Array<>();
        children = shared ? Constant.emptyChildren : new Array<>();
    }

    public int getChildCount() {
        return children.size;
    }

    public Drawable getChild(int index) {
        return children.get(index);
    }

    /**
     * Copies a model node: its transforms, its parts and, as child drawables, its children.
     */
    public Drawable set(Node node) {
        translation.set(node.translation);
        rotation.set(node.rotation);
        scale.set(node.scale);
        // Both transforms are copied, so a drawable renders where its node did even before
        // calculateTransforms is first called.
        localTransform.set(node.localTransform);
        globalTransform.set(node.globalTransform);

        // The parts are cleared first, so calling set again replaces the old parts instead of
        // adding to them.
        parts.clear();
        for (NodePart nodePart : node.parts) {
            DrawablePart part = new DrawablePart();
            // This is a new MeshPart made from the node's, so this part's range can change apart
            // from the node. The material is the node's own object.
            part.meshPart = new MeshPart(nodePart.meshPart);
            part.material = nodePart.material;
            part.enabled = nodePart.enabled;
            parts.add(part);
        }

        // The same rule applies to children: a repeated set drops the old subtree and copies the
        // node's whole subtree again.
        children.clear();
        for (Node child : node.getChildren()) {
            Drawable drawable = new Drawable();
            drawable.set(child);
            drawable.parent = this;
            children.add(drawable);
        }
        return this;
    }

    public Matrix4 calculateLocalTransform() {
        // Composes translation, rotation and scale into the local matrix, overwriting whatever
        // localTransform held.
        return localTransform.set(translation, rotation, scale);
    }

    public Matrix4 calculateWorldTransform() {
        calculateLocalTransform();
        // The parent's globalTransform is used as it stands and is not recomputed here, so it must
        // already be current.
        if (parent == null) globalTransform.set(localTransform);
        else globalTransform.set(parent.globalTransform).mul(localTransform);
        return globalTransform;
    }

    public void calculateTransforms(boolean recursive) {
        // Each drawable is computed before its children, so every child multiplies by an
        // up-to-date parent transform.
        calculateWorldTransform();
        if (recursive) {
            for (Drawable child : children)
                child.calculateTransforms(true);
        }
    }

    /**
     * One renderable for each enabled part, children included.
     */
    @Override
    public void getRenderables(Array<Renderable> renderables, Pool<Renderable> pool) {
        // Solidify runs at most once until solidified is reset. Without a solidifier, the parts
        // are handed out exactly as they are.
        if (!solidified && solidifier != null) {
            solidifier.solidify(this);
            solidified = true;
        }
        for (DrawablePart part : parts) {
            if (!part.enabled) continue;
            // Renderables come from the caller's pool, and the caller takes them back after
            // drawing.
            Renderable renderable = pool.obtain();
            renderable.material = part.material;
            renderable.meshPart.set(part.meshPart);
            // Uses the globalTransform from the last calculation; nothing here recalculates it.
            renderable.worldTransform.set(globalTransform);
            renderables.add(renderable);
        }
        // Children come after this drawable's own parts, depth first, and each child solidifies on
        // its own.
        for (Drawable child : children)
            child.getRenderables(renderables, pool);
    }

    /**
     * Hands the drawable to its solidifier, which frees what it built.
     */
    public void dispose() {
        // Without a solidifier, dispose does nothing.
        if (solidifier != null)
            solidifier.dispose(this);
    }

    @Override
    public int unique_id() {
        // Every drawable returns the same constant, so the id marks the kind of object, not the
        // instance.
        return Constant.DRAWABLE_UNIQUE_ID;
    }
}
