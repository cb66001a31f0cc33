/*
 * Turns 3D shapes into plain triangle lists by sending a color and then a vertex to the wrapped
 * OITRenderer, three vertices per triangle. Ribbon lines, square-tube lines, quads, boxes and an
 * axis gizmo all end up in triangle(...) or in direct color/vertex pairs. The packed current color
 * in colorBits is shared state. setColor, box, the tube line overload and rect-with-color
 * overwrite it, and the single-color triangle and line overloads read it, so the color must be set
 * before drawing.
 */
package lab.mars.sim.core.graphics;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Vector3;

@Deprecated
public class D3DShapeRenderer {

    /**
     * Scratch vector reused by the line overloads; each call overwrites it, so nothing should rely
     * on its contents between calls.
     */
    private final Vector3 tmp = new Vector3();
    /**
     * Starts as opaque white, stored as a color packed into one float.
     */
    private float colorBits = new Color(1, 1, 1, 1).toFloatBits();
    final OITRenderer internal;

    D3DShapeRenderer(OITRenderer internal) {
        this.internal = internal;
    }

    /**
     * Disposing this also disposes the wrapped renderer, which this object owns.
     */
    void dispose() {
        internal.dispose();
    }

    public void setColor(Color color) {
        colorBits = color.toFloatBits();
    }

    public void setColor(float r, float g, float b, float a) {
        colorBits = new Color(r, g, b, a).toFloatBits();
    }

    public void line(float x1, float y1, float z1, float x2, float y2, float z2, float nx, float ny, float nz,
                     float width, float col1Bits, float col2Bits) {
        // Crossing the normal with the segment direction gives an offset perpendicular to both; it
        // is normalized, then scaled to half the width so the ribbon spans the full width.
        // Example: segment (0,0,0)->(1,0,0), normal (0,0,1), width 1 gives t=(0,0.5,0). If the
        // normal is parallel to the segment, the cross product is zero, nor() leaves it zero and
        // the ribbon has no width.
        Vector3 t = tmp.set(nx, ny, nz).crs(x2 - x1, y2 - y1, z2 - z1).nor();
        width *= 0.5f;
        t.scl(width);

        // The six vertices form triangles (p1+t, p1-t, p2+t) and (p2-t, p2+t, p1-t). Each vertex
        // gets its own endpoint's color, so the color blends from col1 to col2 along the ribbon.
        internal.color(col1Bits);
        internal.vertex((x1 + t.x), (y1 + t.y), (z1 + t.z));
        internal.color(col1Bits);
        internal.vertex((x1 - t.x), (y1 - t.y), (z1 - t.z));
        internal.color(col2Bits);
        internal.vertex((x2 + t.x), (y2 + t.y), (z2 + t.z));
        internal.color(col2Bits);
        internal.vertex((x2 - t.x), (y2 - t.y), (z2 - t.z));
        internal.color(col2Bits);
        internal.vertex((x2 + t.x), (y2 + t.y), (z2 + t.z));
        internal.color(col1Bits);
        internal.vertex((x1 - t.x), (y1 - t.y), (z1 - t.z));
    }

    public void line(float x1, float y1, float z1, float x2, float y2, float z2, Color c1, Color c2) {
        line(x1, y1, z1, x2, y2, z2, 0.1f, c1, c2);
    }

    public void line(float x1, float y1, float z1, float x2, float y2, float z2, float width, Color c1, Color c2) {
        Vector3 h;
        // h is a side axis, the direction crossed with Z. When the direction lies along Z that
        // cross product would be zero, so X is used instead. Example: direction (1,0,0) gives
        // h=(0,-1,0) and then v=(0,0,-1).
        if (tmp.set(x2 - x1, y2 - y1, z2 - z1).isOnLine(Vector3.Z, 1e-9f)) {
            h = Vector3.X.cpy();
        } else {
            h = tmp.cpy().crs(Vector3.Z);
        }
        // cpy() is needed because crs mutates its receiver. v is perpendicular to both the
        // direction and h, so h and v span the tube's square cross-section.
        Vector3 v = tmp.cpy().crs(h);

        // Each axis is scaled to half the width, so the square cross-section has side length
        // width.
        width = width / 2;

        h.nor().scl(width);
        v.nor().scl(width);

        // All six faces take c1 through the shared color, which remains set after the call
        // returns.
        setColor(c1);
        // The first two rects cap the ends at p1 and p2. The other four each join matching edges
        // of the two caps.
        rect(x1 + h.x - v.x, y1 + h.y - v.y, z1 + h.z - v.z,
                x1 + h.x + v.x, y1 + h.y + v.y, z1 + h.z + v.z,
                x1 - h.x + v.x, y1 - h.y + v.y, z1 - h.z + v.z,
                x1 - h.x - v.x, y1 - h.y - v.y, z1 - h.z - v.z);
        rect(x2 - h.x - v.x, y2 - h.y - v.y, z2 - h.z - v.z,
                x2 - h.x + v.x, y2 - h.y + v.y, z2 - h.z + v.z,
                x2 + h.x + v.x, y2 + h.y + v.y, z2 + h.z + v.z,
                x2 + h.x - v.x, y2 + h.y - v.y, z2 + h.z - v.z);
        rect(x1 + h.x - v.x, y1 + h.y - v.y, z1 + h.z - v.z,
                x2 + h.x - v.x, y2 + h.y - v.y, z2 + h.z - v.z,
                x2 + h.x + v.x, y2 + h.y + v.y, z2 + h.z + v.z,
                x1 + h.x + v.x, y1 + h.y + v.y, z1 + h.z + v.z);
        rect(x1 - h.x - v.x, y1 - h.y - v.y, z1 - h.z - v.z,
                x1 - h.x + v.x, y1 - h.y + v.y, z1 - h.z + v.z,
                x2 - h.x + v.x, y2 - h.y + v.y, z2 - h.z + v.z,
                x2 - h.x - v.x, y2 - h.y - v.y, z2 - h.z - v.z);
        rect(x1 - h.x + v.x, y1 - h.y + v.y, z1 - h.z + v.z,
                x1 + h.x + v.x, y1 + h.y + v.y, z1 + h.z + v.z,
                x2 + h.x + v.x, y2 + h.y + v.y, z2 + h.z + v.z,
                x2 - h.x + v.x, y2 - h.y + v.y, z2 - h.z + v.z);
        rect(x1 + h.x - v.x, y1 + h.y - v.y, z1 + h.z - v.z,
                x1 - h.x - v.x, y1 - h.y - v.y, z1 - h.z - v.z,
                x2 - h.x - v.x, y2 - h.y - v.y, z2 - h.z - v.z,
                x2 + h.x - v.x, y2 + h.y - v.y, z2 + h.z - v.z);
    }

    public void line(float x, float y, float z, float x2, float y2, float z2, float nx, float ny, float nz,
                     Color c1, Color c2) {
        // This overload fixes the ribbon width at 1.
        line(x, y, z, x2, y2, z2, nx, ny, nz, 1, c1.toFloatBits(), c2.toFloatBits());
    }

    public void line(Vector3 v1, Vector3 v2, Vector3 n, Color c1, Color c2) {
        line(v1.x, v1.y, v1.z, v2.x, v2.y, v2.z, n.x, n.y, n.z, c1, c2);
    }

    public void line(float x1, float y1, float z1, float x2, float y2, float z2, float nx, float ny, float nz) {
        // Both ends take the current shared color.
        line(x1, y1, z1, x2, y2, z2, nx, ny, nz, 1, colorBits, colorBits);
    }

    public void line(Vector3 v1, Vector3 v2, Vector3 n) {
        line(v1.x, v1.y, v1.z, v2.x, v2.y, v2.z, n.x, n.y, n.z);
    }

    public void triangle(float x1, float y1, float z1, float x2, float y2, float z2, float x3, float y3, float z3) {
        // Every vertex is preceded by its own color call, here the same packed color each time.
        internal.color(colorBits);
        internal.vertex(x1, y1, z1);
        internal.color(colorBits);
        internal.vertex(x2, y2, z2);
        internal.color(colorBits);
        internal.vertex(x3, y3, z3);
    }

    public void triangle(float x1, float y1, float z1, float x2, float y2, float z2, float x3, float y3, float z3,
                         Color col1, Color col2, Color col3) {
        // Takes color components per vertex instead of a packed float.
        internal.color(col1.r, col1.g, col1.b, col1.a);
        internal.vertex(x1, y1, z1);
        internal.color(col2.r, col2.g, col2.b, col2.a);
        internal.vertex(x2, y2, z2);
        internal.color(col3.r, col3.g, col3.b, col3.a);
        internal.vertex(x3, y3, z3);
    }

    public void rect(float x00, float y00, float z00, float x10, float y10, float z10, float x11, float y11, float z11,
                     float x01, float y01, float z01) {
        // The quad is split along the 00-11 diagonal. The corners must be given in order around
        // the quad, or the two triangles overlap rather than tile it.
        triangle(x00, y00, z00, x10, y10, z10, x11, y11, z11);
        triangle(x11, y11, z11, x01, y01, z01, x00, y00, z00);
    }

    public void rect(Vector3 v1, Vector3 v2, Vector3 v3, Vector3 v4) {
        rect(v1.x, v1.y, v1.z, v2.x, v2.y, v2.z, v3.x, v3.y, v3.z, v4.x, v4.y, v4.z);
    }

    public void rect(Vector3 v1, Vector3 v2, Vector3 v3, Vector3 v4, Color color) {
        // Changes the shared color, which persists for later single-color draws.
        setColor(color.r, color.g, color.b, color.a);
        rect(v1.x, v1.y, v1.z, v2.x, v2.y, v2.z, v3.x, v3.y, v3.z, v4.x, v4.y, v4.z);
    }

    public void box(float x, float y, float z, float width, float height, float depth, Color color) {
        // Sets the shared color, then shifts from the given center to the minimum corner. Example:
        // x=0 and width=2 put faces at x=-1 and x=1.
        colorBits = color.toFloatBits();
        x -= width / 2;
        y -= height / 2;
        z -= depth / 2;

        // Back
        rect(x, y, z, x, y, z + depth, x + width, y, z + depth, x + width, y, z);
        // Front
        rect(x, y + height, z, x + width, y + height, z, x + width, y + height, z + depth, x, y + height, z + depth);
        // Left
        rect(x, y, z, x, y + height, z, x, y + height, z + depth, x, y, z + depth);
        // Right
        rect(x + width, y, z, x + width, y, z + depth, x + width, y + height, z + depth, x + width, y + height, z);
        // Top
        rect(x, y, z + depth, x, y + height, z + depth, x + width, y + height, z + depth, x + width, y, z + depth);
        // Bottom
        rect(x, y, z, x + width, y, z, x + width, y + height, z, x, y + height, z);
    }

    /**
     * Draws red, green and blue tubes from the origin along X, Y and Z at the default 0.1 width,
     * leaving the shared color set to blue.
     */
    public void axis(float axis_length) {
        line(0, 0, 0, axis_length, 0, 0, Color.RED, Color.RED);
        line(0, 0, 0, 0, axis_length, 0, Color.GREEN, Color.GREEN);
        line(0, 0, 0, 0, 0, axis_length, Color.BLUE, Color.BLUE);
    }
}
