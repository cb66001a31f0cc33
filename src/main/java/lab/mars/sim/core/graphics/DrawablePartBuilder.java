/*
 * Packs many drawable parts into one shared GPU mesh, and keeps a float array as the CPU copy of
 * that mesh. Each vertex holds a position, a normal and a packed color. Callers reserve a vertex
 * range with alloc, either at a fixed size or at zero so that it grows as vertices are written.
 * They then call begin with that range and a reusable part array, open parts with newPart, emit
 * shapes, and finish with make, which uploads the written span and returns the parts. Ranges are
 * taken from a bump margin. When the tail runs short, compact slides the live allocations toward
 * the start and reports each shift through move_update.
 */
package lab.mars.sim.core.graphics;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.graphics.g3d.model.MeshPart;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;

import java.util.Iterator;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DrawablePartBuilder {
    protected static final Logger log = LoggerFactory.getLogger(DrawablePartBuilder.class);
    /**
     * One reserved vertex range in the shared mesh. Offset and size count whole vertices, not
     * floats. A max_vertices of zero at creation marks a range that grows while it is being built.
     */
    static class Allocation{
        int offset_in_vertex;
        int max_vertices;
        /**
         * Called by compaction with the shift in vertices (new offset minus old), before
         * offset_in_vertex is updated.
         */
        Consumer<Integer> move_update;

        Allocation(int offset_in_vertex, int max_vertices) {
            this.offset_in_vertex = offset_in_vertex;
            this.max_vertices = max_vertices;
        }

    }
    private final Mesh mesh;
    /**
     * Floats per vertex: 3 for position, 3 for normal and 1 for packed color, so 7 floats for a
     * 28-byte vertex.
     */
    private final int vertexSize_in_float;
    /**
     * CPU copy of the whole mesh. Shapes write into it, and make or move push spans of it to the
     * GPU.
     */
    private final float[] vertices;
    /**
     * Live allocations in address order. alloc appends at the margin and compact keeps the order,
     * so compact can pack them just by walking the list.
     */
    private final LinkedList<Allocation> allocations;
    /**
     * Write cursor as a float index. begin sets it to the allocation start, and each vertex
     * advances it by the vertex size.
     */
    private int free_vertex_idx_in_float;
    private int last_part_vertices_num;
    /**
     * Float index just past the last range handed out; new ranges and dynamic growth start here.
     * dealloc leaves it in place, so freed ranges stay holes until compact.
     */
    private int marginVertexIdx_float;
    /**
     * Free vertices in total, holes included. It can exceed the room left after the margin, and
     * that is the case in which compact is needed.
     */
    private int remainingVertexCount;
    private static final int sizeOfFloat = 4;
    /**
     * Current normal and color are stamped on each vertex that _vertex writes. triangle_filled
     * overwrites the normal, and newPart resets it to +Y.
     */
    private Vector3 normal = new Vector3(0, 1, 0);
    private float colorBits = new Color(1,1,1,1).toFloatBits();

    public DrawablePartBuilder() {
        this(100000);
    }

    public DrawablePartBuilder(int maxVertices) {
        mesh = new Mesh(false,
                maxVertices,
                0,
                VertexAttribute.Position(),
                VertexAttribute.Normal(),
                VertexAttribute.ColorPacked());
        // Example: the default 100000 vertices give a 700000-float array.
        vertices = new float[maxVertices * (mesh.getVertexAttributes().vertexSize / sizeOfFloat)];
        // Sizes the GPU buffer for every vertex up front, so that later partial updates land
        // inside it.
        mesh.setVertices(vertices);
        vertexSize_in_float = mesh.getVertexAttributes().vertexSize / sizeOfFloat;
        allocations = new LinkedList<>();
        marginVertexIdx_float = 0;
        remainingVertexCount = maxVertices;
    }

    /**
     * Writes one vertex at the cursor with no capacity check. The public emitters first reserve
     * room through dynamicVertices when the build is dynamic.
     */
    private void _vertex(float x, float y, float z) {
        int idx = free_vertex_idx_in_float;
        vertices[idx++] = x;
        vertices[idx++] = y;
        vertices[idx++] = z;
        vertices[idx++] = normal.x;
        vertices[idx++] = normal.y;
        vertices[idx++] = normal.z;
        vertices[idx] = colorBits;
        free_vertex_idx_in_float += vertexSize_in_float;
        last_part_vertices_num++;
    }

    /**
     * In a dynamic build, each public emitter reserves its exact vertex count before writing, so
     * the allocation size tracks what is written.
     */
    public DrawablePartBuilder vertex(float x, float y, float z){
        if(dynamic)
            dynamicVertices(1);
        _vertex(x, y, z);
        return this;
    }

    public DrawablePartBuilder normal(float x, float y, float z) {
        normal.set(x, y, z);
        return this;
    }

    public DrawablePartBuilder color(float colorBits) {
        this.colorBits = colorBits;
        return this;
    }

    public DrawablePartBuilder color(Color color) {
        this.colorBits = color.toFloatBits();
        return this;
    }

    private Color tmpColor = new Color();
    /**
     * Reuses one scratch Color to pack the floats without allocating on each call.
     */
    public DrawablePartBuilder color(float r, float g, float b, float a) {
        this.tmpColor.set(r, g, b, a);
        this.colorBits = tmpColor.toFloatBits();
        return this;
    }

    public DrawablePartBuilder line(float x1, float y1, float z1, float x2, float y2, float z2){
        if(dynamic)
            dynamicVertices(2);
        _vertex(x1, y1, z1);
        _vertex(x2, y2, z2);
        return this;
    }

    public DrawablePartBuilder line_filled(float x1, float y1, float z1, float x2, float y2, float z2) {
        return line_filled(x1, y1, z1, x2, y2, z2, GraphicsWindow.defaultWidth);
    }

    public DrawablePartBuilder line_filled(Vector3 start, Vector3 end) {
        return line_filled(start, end, GraphicsWindow.defaultWidth);
    }

    /**
     * Draws the segment as a square prism with sides of length width. landScapeIncrement is
     * perpendicular to the segment and to Z, or is X when the segment runs along Z.
     * portraitIncrement is perpendicular to both, and the eight corners sit half a width out along
     * each. Example: (0,0,0) to (1,0,0) with width 2 gives landscape (0,-1,0) and portrait
     * (0,0,-1), so the prism spans -1..1 in y and z.
     */
    public DrawablePartBuilder line_filled(float x1, float y1, float z1, float x2, float y2, float z2, float width) {
        Vector3 start = new Vector3(x1, y1, z1);
        Vector3 end = new Vector3(x2, y2, z2);

        Vector3 delta = end.cpy().sub(start);
        Vector3 landScapeIncrement;
        if(delta.isOnLine(Vector3.Z)) {
            landScapeIncrement = Vector3.X.cpy().scl(width / 2);
        }
        else {
            landScapeIncrement = delta.cpy().crs(Vector3.Z).nor().scl(width / 2);
        }
        Vector3 portraitIncrement = delta.cpy().crs(landScapeIncrement).nor().scl(width / 2);

        Vector3 p1 = start.cpy().sub(portraitIncrement).add(landScapeIncrement);
        Vector3 p2 = start.cpy().sub(portraitIncrement).sub(landScapeIncrement);
        Vector3 p3 = start.cpy().add(portraitIncrement).sub(landScapeIncrement);
        Vector3 p4 = start.cpy().add(portraitIncrement).add(landScapeIncrement);
        Vector3 p5 = end.cpy().add(portraitIncrement).add(landScapeIncrement);
        Vector3 p6 = end.cpy().add(portraitIncrement).sub(landScapeIncrement);
        Vector3 p7 = end.cpy().sub(portraitIncrement).sub(landScapeIncrement);
        Vector3 p8 = end.cpy().sub(portraitIncrement).add(landScapeIncrement);

        // Each face is two triangles, and each triangle is emitted in both windings, whose
        // computed normals point opposite ways. That is 6 faces × 2 triangles × 2 windings × 3 =
        // 72 vertices per call.
        triangle_filled(p4, p1, p2); triangle_filled(p2, p1, p4);
        triangle_filled(p2, p3, p4); triangle_filled(p4, p3, p2);
        triangle_filled(p5, p4, p3); triangle_filled(p3, p4, p5);
        triangle_filled(p6, p5, p3); triangle_filled(p3, p5, p6);
        triangle_filled(p5, p7, p8); triangle_filled(p8, p7, p5);
        triangle_filled(p5, p6, p7); triangle_filled(p7, p6, p5);
        triangle_filled(p2, p1, p8); triangle_filled(p8, p1, p2);
        triangle_filled(p2, p8, p7); triangle_filled(p7, p8, p2);
        triangle_filled(p6, p3, p7); triangle_filled(p7, p3, p6);
        triangle_filled(p3, p2, p7); triangle_filled(p7, p2, p3);
        triangle_filled(p1, p4, p8); triangle_filled(p8, p4, p1);
        triangle_filled(p4, p5, p8); triangle_filled(p8, p5, p4);

        return this;
    }

    public DrawablePartBuilder line_filled(Vector3 v1, Vector3 v2, float width) {
        return line_filled(v1.x, v1.y, v1.z, v2.x, v2.y, v2.z, width);
    }

    /**
     * Outlines the triangle as three vertex pairs, one per edge, so each corner is written twice
     * (6 vertices).
     */
    public DrawablePartBuilder triangle_line(float x1, float y1, float z1, float x2, float y2, float z2, float x3, float y3, float z3){
        if(dynamic)
            dynamicVertices(6);
        _vertex(x1, y1, z1);
        _vertex(x2, y2, z2);
        _vertex(x2, y2, z2);
        _vertex(x3, y3, z3);
        _vertex(x3, y3, z3);
        _vertex(x1, y1, z1);
        return this;
    }

    public DrawablePartBuilder triangle_filled(Vector3 p1, Vector3 p2, Vector3 p3) {
        return triangle_filled(p1.x, p1.y, p1.z, p2.x, p2.y, p2.z, p3.x, p3.y, p3.z);
    }

    public DrawablePartBuilder triangle_filled(float x1, float y1, float z1, float x2, float y2, float z2, float x3, float y3, float z3){
        if(dynamic)
            dynamicVertices(3);
        // The face normal is (p2-p1)×(p3-p2), so corners given counter-clockwise as seen from one
        // side point the normal toward that side. It stays the builder's normal for later vertex
        // calls until normal() or newPart changes it.
        normal.set(x2 - x1, y2 - y1, z2 - z1).crs(x3 - x2, y3 - y2, z3 - z2).nor();
        _vertex(x1, y1, z1);
        _vertex(x2, y2, z2);
        _vertex(x3, y3, z3);
        return this;
    }

    /**
     * Splits the quad along the 00-11 diagonal into two triangles with the same winding, so
     * corners go in order around the quad.
     */
    public DrawablePartBuilder rect_filled(float x00, float y00, float z00, float x10, float y10, float z10,
                                           float x11, float y11, float z11, float x01, float y01, float z01){
        triangle_filled(x00, y00, z00, x10, y10, z10, x11, y11, z11);
        triangle_filled(x11, y11, z11, x01, y01, z01, x00, y00, z00);
        return this;
    }

    public DrawablePartBuilder rect_filled(Vector3 v1, Vector3 v2, Vector3 v3, Vector3 v4) {
        return rect_filled(v1.x, v1.y ,v1.z, v2.x, v2.y, v2.z, v3.x, v3.y, v3.z, v4.x, v4.y, v4.z);
    }

    public DrawablePartBuilder rect_line(float x00, float y00, float z00, float x10, float y10, float z10,
                                         float x11, float y11, float z11, float x01, float y01, float z01){

        line(x00, y00, z00, x10, y10, z10);
        line(x10, y10, z10, x11, y11, z11);
        line(x11, y11, z11, x01, y01, z01);
        line(x01, y01, z01, x00, y00, z00);
        return this;
    }

    public DrawablePartBuilder rect_line(Vector3 v1, Vector3 v2, Vector3 v3, Vector3 v4) {
        return rect_line(v1.x, v1.y, v1.z, v2.x, v2.y, v2.z, v3.x, v3.y, v3.z, v4.x, v4.y, v4.z);
    }

    /**
     * (x, y, z) is the box centre and is first moved to the minimum corner. Six faces of two
     * triangles each give 36 vertices, in one winding only.
     */
    public DrawablePartBuilder box_filled(float x, float y, float z, float width, float height, float depth){
        x -= width / 2;
        y -= height / 2;
        z -= depth / 2;
        rect_filled(x, y, z, x + width, y, z, x + width, y, z + depth, x, y, z + depth);
        rect_filled(x, y + height, z, x, y + height, z + depth, x + width, y + height, z + depth, x + width, y + height, z);
        rect_filled(x, y, z, x, y, z + depth, x, y + height, z + depth, x, y + height, z);
        rect_filled(x + width, y, z, x + width, y + height, z, x + width, y + height, z + depth, x + width, y, z + depth);
        rect_filled(x, y, z + depth, x + width, y, z + depth, x + width, y + height, z + depth, x, y + height, z + depth);
        rect_filled(x, y, z, x, y + height, z, x + width, y + height, z, x + width, y, z);
        return this;
    }

    /**
     * Uses the same corners as box_filled but draws them as four-segment outlines, 48 vertices in
     * all. Each edge belongs to two faces and so is drawn twice.
     */
    public DrawablePartBuilder box_line(float x, float y, float z, float width, float height, float depth){
        x -= width / 2;
        y -= height / 2;
        z -= depth / 2;
        rect_line(x, y, z, x + width, y, z, x + width, y, z + depth, x, y, z + depth);
        rect_line(x, y + height, z, x, y + height, z + depth, x + width, y + height, z + depth, x + width, y + height, z);
        rect_line(x, y, z, x, y, z + depth, x, y + height, z + depth, x, y + height, z);
        rect_line(x + width, y, z, x + width, y + height, z, x + width, y + height, z + depth, x + width, y, z + depth);
        rect_line(x, y, z + depth, x + width, y, z + depth, x + width, y + height, z + depth, x, y + height, z + depth);
        rect_line(x, y, z, x, y + height, z, x + width, y + height, z, x + width, y, z);
        return this;
    }

    /**
     * Shared by every builder; axis assigns them to parts.
     */
    private static final Material Red = new Material(ColorAttribute.createDiffuse(Color.RED));
    private static final Material Green = new Material(ColorAttribute.createDiffuse(Color.GREEN));
    private static final Material Blue = new Material(ColorAttribute.createDiffuse(Color.BLUE));
    /**
     * Draws three parts from the origin: red along X, green along Y and blue along Z, each a
     * filled line of the default width. Needs begin first, because newPart reads the part array.
     */
    public DrawablePartBuilder axis(float axis_length) {
        newPart().setMaterial(Red);
        float width = GraphicsWindow.defaultWidth;
        line_filled(0, 0, 0, axis_length, 0, 0, width);
        newPart().setMaterial(Green);
        line_filled(0, 0, 0, 0, axis_length, 0, width);
        newPart().setMaterial(Blue);
        line_filled(0, 0, 0, 0, 0, axis_length, width);
        return this;
    }

    private DrawablePart last_part;
    /**
     * Caller-owned parts, reused by position across builds. newPart appends a new part when it
     * runs out.
     */
    private Array<DrawablePart> tmp_parts;
    private int tmp_part_idx;
    private boolean dynamic;
    private Allocation tmp_allocation;
    /**
     * Vertices written in earlier parts of this build, which is where the next part starts
     * relative to the allocation.
     */
    private int last_part_relative_offset_in_vertex;

    /**
     * A zero max_vertices makes the build dynamic, so every emitter grows the allocation through
     * dynamicVertices. Writing restarts at the allocation start and overwrites its earlier
     * contents.
     */
    void begin(Allocation a, Array<DrawablePart> parts){
        dynamic = a.max_vertices == 0;
        free_vertex_idx_in_float = a.offset_in_vertex * vertexSize_in_float;
        tmp_allocation = a;
        tmp_parts = parts;
        tmp_part_idx = 0;
        last_part_relative_offset_in_vertex = 0;
        last_part_vertices_num = 0;
        last_part = null;
    }

    public DrawablePartBuilder newPart() {
        return newPart(ShapeType.Triangles);
    }

    /**
     * Closes the previous part if it received vertices; its offset is absolute, so a compaction
     * during the build shifts it with the allocation. Call this before setMaterial and before
     * emitting vertices, since both setMaterial and closing a part dereference last_part.
     */
    public DrawablePartBuilder newPart(ShapeType type){
        if(last_part != null) {
            if(last_part_vertices_num > 0)
                makeMesh();
            // Advances by zero when the closed part was empty, so the next part then starts at the
            // same place.
            last_part_relative_offset_in_vertex += last_part_vertices_num;
            last_part_vertices_num = 0;
        }
        if(tmp_part_idx < tmp_parts.size) {
            last_part = tmp_parts.get(tmp_part_idx);
            // A reused part that gets no vertices this time is dropped by make.
            last_part.meshPart.mesh = null;
        } else {
            last_part = new DrawablePart();
            last_part.meshPart = new MeshPart();
            tmp_parts.add(last_part);
        }
        last_part.meshPart.primitiveType = type.getGlType();
        last_part.enabled = true;
        tmp_part_idx++;
        // Each part starts with the default +Y normal.
        normal.set(0,1,0);
        return this;
    }

    /**
     * Records the open part's range. The offset is absolute in the mesh (allocation start plus the
     * vertices of earlier parts), and the size is the part's vertex count.
     */
    private void makeMesh() {
        MeshPart meshPart = last_part.meshPart;
        last_part.enabled = true;
        meshPart.mesh = mesh;
        meshPart.offset = tmp_allocation.offset_in_vertex + last_part_relative_offset_in_vertex;
        meshPart.size = last_part_vertices_num;
    }

    public DrawablePartBuilder setMaterial(Material material) {
        last_part.material = material;
        return this;
    }

    public DrawablePartBuilder setMaterial(Color color) {
        last_part.material = new Material(ColorAttribute.createDiffuse(color));
        return this;
    }

    /**
     * Closes the last part and drops surplus parts from earlier builds and parts that never got
     * vertices. Only the allocation's written range is uploaded to the GPU, which assumes the
     * parts lie back to back from the allocation start.
     */
    Iterable<DrawablePart> make() {
        if (last_part_vertices_num > 0)
            makeMesh();
        // Drops parts left over from a longer earlier build.
        tmp_parts.truncate(tmp_part_idx);
        Iterator<DrawablePart> iterator = tmp_parts.iterator();
        while (iterator.hasNext()) {
            DrawablePart part = iterator.next();
            // Parts that were opened but given no vertices still have a null mesh and are removed.
            if (part.meshPart.mesh == null) iterator.remove();
        }

        int sum_vertices = 0;
        for (DrawablePart part : tmp_parts) {
            if (part.material == null) {
                // Parts that never had setMaterial called get the shared empty material.
                part.material = Constant.emptyMaterial;
            }
            sum_vertices += part.meshPart.size;
        }

        // Example: an allocation at vertex 100 with parts of 72 and 36 vertices uploads 756 floats
        // starting at float 700.
        mesh.updateVertices(
                tmp_allocation.offset_in_vertex * vertexSize_in_float,
                vertices,
                tmp_allocation.offset_in_vertex * vertexSize_in_float,
                sum_vertices * vertexSize_in_float);

        for (DrawablePart part : tmp_parts) {
            // MeshPart.update recomputes each part's bounds from its vertex range, now that the
            // data is current.
            part.meshPart.update();
        }
        return tmp_parts;
    }

    void dispose() {
        mesh.dispose();
    }

    /**
     * Reserves max_vertices at the margin and returns the list node that dealloc takes. Zero
     * yields a dynamic allocation with no room reserved. Returns null when the total free count
     * falls short, and compacts first when only the tail is too small. Example: with 100000
     * capacity, the margin at 95000 vertices and 20000 free, a request for 10000 passes the first
     * check, fails the tail check and triggers compact.
     */
    LinkedList.Node<Allocation> alloc(int max_vertices) {
        if(max_vertices == 0) {
            Allocation a = new Allocation(marginVertexIdx_float / vertexSize_in_float, 0);
            return allocations.linkLast(a);
        }
        if(remainingVertexCount < max_vertices)
            return null;
        if(marginVertexIdx_float + max_vertices * vertexSize_in_float > vertices.length)
            compact();
        Allocation a = new Allocation(marginVertexIdx_float / vertexSize_in_float, max_vertices);
        remainingVertexCount -= max_vertices;
        marginVertexIdx_float += max_vertices * vertexSize_in_float;
        return allocations.linkLast(a);
    }

    /**
     * Returns the range's count to the free total and unlinks it, ignoring a null handle such as a
     * failed alloc returns. The margin stays where it is, so the space is reused only after
     * compact.
     */
    void dealloc(LinkedList.Node<Allocation> a) {
        if (a == null) {
            return;
        }
        remainingVertexCount += a.item().max_vertices;
        allocations.unlink(a);
    }

    /**
     * Slides every allocation down, in list order, to sit right after the previous one, then pulls
     * the margin and the write cursor back by the space reclaimed. Example: ranges of 100 at 0 and
     * 30 at 150, with margin 180 vertices; the second range moves to 100, and delta is (130 - 180)
     * × 7 = -350 floats.
     */
    private void compact(){
        int idx_in_vertex = 0;
        for(Allocation a: allocations) {
            move(a, idx_in_vertex);
            idx_in_vertex += a.max_vertices;
        }
        int delta_in_float = idx_in_vertex * vertexSize_in_float - marginVertexIdx_float;
        free_vertex_idx_in_float += delta_in_float;
        marginVertexIdx_float += delta_in_float;
    }

    /**
     * Copies the range to its new place (arraycopy copes with the overlap), re-uploads only that
     * span, then tells the owner how far it moved. Empty ranges change only their offset.
     */
    private void move(Allocation a, int idx_in_vertex) {
        if(a.offset_in_vertex == idx_in_vertex)
            return;
        if(a.max_vertices > 0) {
            System.arraycopy(vertices,
                    a.offset_in_vertex * vertexSize_in_float,
                    vertices,
                    idx_in_vertex * vertexSize_in_float,
                    a.max_vertices * vertexSize_in_float);
            mesh.updateVertices(idx_in_vertex * vertexSize_in_float,
                    vertices,
                    idx_in_vertex * vertexSize_in_float,
                    a.max_vertices * vertexSize_in_float);
        }
        if(a.move_update != null)
            a.move_update.accept(idx_in_vertex - a.offset_in_vertex);
        a.offset_in_vertex = idx_in_vertex;
    }

    /**
     * Grows the dynamic allocation by numVertices at the margin, compacting first if the tail is
     * short. Throws when the total free count is too small.
     */
    private void dynamicVertices(int numVertices) {
        if(remainingVertexCount < numVertices)
            throw new RuntimeException("not enough memory for more vertices!!" + remainingVertexCount + "<" + numVertices + " @" + marginVertexIdx_float);
        if(marginVertexIdx_float + numVertices * vertexSize_in_float > vertices.length)
            compact();
        remainingVertexCount -= numVertices;
        marginVertexIdx_float += numVertices * vertexSize_in_float;
        tmp_allocation.max_vertices += numVertices;
    }

}
