package lab.mars.sim.core.graphics;

import java.util.function.Consumer;

public class MeshDrawable extends Drawable {
    final int max_vertices;
    final boolean optimizeVertex;
    /**
     * Null until solidified and again once disposed. A fixed one (max_vertices above 0) is kept for
     * every later rebuild; a dynamic one is replaced by a new one at each build.
     */
    LinkedList.Node<DrawablePartBuilder.Allocation> allocation;
    protected Consumer<DrawablePartBuilder> newShape;

    public MeshDrawable() {
        this(0, true);
    }

    public MeshDrawable(boolean optimizeVertex) {
        this(0, optimizeVertex);
    }

    public MeshDrawable(int max_vertices) {
        this(max_vertices, true);
    }

    public MeshDrawable(int max_vertices, boolean optimizeVertex) {
        // Zero is accepted; only a negative count throws.
        if (max_vertices < 0) {
            throw new RuntimeException("max_vertices must be larger than 0! actual is " + max_vertices);
        }
        this.max_vertices = max_vertices;
        this.optimizeVertex = optimizeVertex;
    }

    public MeshDrawable(Consumer<DrawablePartBuilder> newShape) {
        this();
        rebuildShape(newShape);
    }

    /**
     * Only stores the function. The build happens later on the render thread because solidified is
     * reset.
     */
    public MeshDrawable rebuildShape(Consumer<DrawablePartBuilder> newShape) {
        this.newShape = newShape;
        solidified = false;
        return this;
    }

    @Override
    public int unique_id() {
        return Constant.MESHDRAWABLE_UNIQUE_ID;
    }
}
