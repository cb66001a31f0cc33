/*
 * Builds a 3D surface plot as a mesh over a grid of (grid_x + 1) by (grid_y + 1) heights. Each
 * height starts as NaN and is filled through put, which also widens the running minimum and
 * maximum. The constructor installs a newShape callback that draws a black bounding box, a
 * wireframe over the cells, two layers of filled triangles (orange, and blue with reversed vertex
 * order) and two reference axes. Heights are mapped into 0..depth by trans each time the callback
 * runs, so it reads whatever values put has stored by then.
 */
package lab.mars.sim.core.graphics.util.chart;

import com.badlogic.gdx.graphics.Color;

import lab.mars.sim.core.graphics.MeshDrawable;
import lab.mars.sim.core.graphics.ShapeType;

import org.apache.commons.math3.util.FastMath;

public class GridChart extends MeshDrawable {
    private final String axis_x_desc;
    private final String axis_y_desc;
    private final float width;
    private final float height;
    private final float depth;
    private final int grid_x;
    private final int grid_y;

    /**
     * Indexed [row][column] with rows 0..grid_x and columns 0..grid_y; a cell left as NaN is drawn
     * at height 0.
     */
    private final float grid[][];

    /**
     * These start at opposite infinities and only ever widen, so overwriting a cell with a smaller
     * value does not shrink the range.
     */
    private float min_y;
    private float max_y;

    public GridChart(String axis_x_desc, String axis_y_desc, float width, float height, float depth, int grid_x, int grid_y) {
        this.axis_x_desc = axis_x_desc;
        this.axis_y_desc = axis_y_desc;
        this.width = width;
        this.height = height;
        this.depth = depth;
        this.grid_x = grid_x;
        this.grid_y = grid_y;

        this.grid = new float[grid_x + 1][grid_y + 1];
        for (int a = 0; a <= grid_x; a++) {
            for (int b = 0; b <= grid_y; b++)
                this.grid[a][b] = Float.NaN;
        }
        this.min_y = Float.POSITIVE_INFINITY;
        this.max_y = Float.NEGATIVE_INFINITY;
        drawMethod();
    }

    /**
     * The range is widened before the grid is written, so an index outside 0..grid_x or 0..grid_y
     * throws only after min_y and max_y have already taken the value.
     */
    public GridChart put(int x, int y, float value) {
        min_y = FastMath.min(min_y, value);
        max_y = FastMath.max(max_y, value);
        grid[x][y] = value;

        return this;
    }

    /**
     * Only the flag is cleared; the stored heights are read again when the newShape callback runs.
     */
    public GridChart refreshShape() {
        solidified = false;
        return this;
    }

    /**
     * Maps a value onto 0..depth. For example, with min 2, max 6 and depth 10, a value of 5
     * gives 10 * 3 / 4 = 7.5. NaN, or all values being equal, gives 0 and avoids dividing by zero.
     */
    private float trans(float y) {
        if (Float.isNaN(y)) {
            return 0;
        }
        if (max_y == min_y) {
            return 0;
        }
        return depth * (y - min_y) / (max_y - min_y);
    }

    /**
     * The first grid index runs along z with spacing width / grid_x, and the second runs along x
     * with spacing height / grid_y. For example, width 10 with grid_x 5 gives z_unit 2, so rows
     * sit at z = 5, 3, 1, -1, -3, -5.
     */
    private void drawMethod() {
        final float h_w = width / 2;
        final float h_h = height / 2;
        final float h_d = depth;

        final float z_unit = width / grid_x;
        final float x_unit = height / grid_y;

        // Row 0 sits at z = +width / 2 and column 0 at x = -height / 2, so the grid spans the
        // bounding box from edge to edge.
        final float origin_z = h_w;
        final float origin_x = -h_h;

        // The filled faces are lowered by this amount, so they sit just below the wireframe lines
        // drawn at the same points.
        final float y_offset = 0.1f;

        newShape = r -> {
            // The twelve edges of the bounding box, with the floor at y = 0 and the top at y =
            // depth.
            r.newPart(ShapeType.Lines).setMaterial(Color.BLACK)
                    .line(h_h, 0, h_w, h_h, 0, -h_w)
                    .line(h_h, h_d, h_w, h_h, h_d, -h_w)
                    .line(h_h, 0, -h_w, -h_h, 0, -h_w)
                    .line(h_h, h_d, -h_w, -h_h, h_d, -h_w)
                    .line(-h_h, 0, -h_w, -h_h, 0, h_w)
                    .line(-h_h, h_d, -h_w, -h_h, h_d, h_w)
                    .line(-h_h, 0, h_w, h_h, 0, h_w)
                    .line(-h_h, h_d, h_w, h_h, h_d, h_w)
                    .line(h_h, 0, h_w, h_h, h_d, h_w)
                    .line(h_h, 0, -h_w, h_h, h_d, -h_w)
                    .line(-h_h, 0, -h_w, -h_h, h_d, -h_w)
                    .line(-h_h, 0, h_w, -h_h, h_d, h_w);

            /** draw wire framed **/

            for (int z = 0; z < grid_x; z++) {
                // Each cell draws its edge along x on row z and its edge along z on column x + 1.
                // Together with the two closing loops below, this covers every edge exactly once.
                for (int x = 0; x < grid_y; x++) {
                    r.line(origin_x + x_unit * x, trans(grid[z][x]), origin_z - z_unit * z, origin_x + x_unit * (x + 1), trans(grid[z][x + 1]), origin_z - z_unit * z)
                            .line(origin_x + x_unit * (x + 1), trans(grid[z][x + 1]), origin_z - z_unit * z, origin_x + x_unit * (x + 1), trans(grid[z + 1][x + 1]), origin_z - z_unit * (z + 1));
                }
            }
            // The last row's edges along x and the first column's edges along z close the
            // wireframe.
            for (int x = 0; x < grid_y; x++)
                r.line(origin_x + x_unit * x, trans(grid[grid_x][x]), origin_z - z_unit * grid_x, origin_x + x_unit * (x + 1), trans(grid[grid_x][x + 1]), origin_z - z_unit * grid_x);
            // Column 0 is not covered by the cell loop, because that loop only draws the z edge on
            // column x + 1.
            for (int z = 0; z < grid_x; z++)
                r.line(origin_x, trans(grid[z][0]), origin_z - z_unit * z, origin_x, trans(grid[z + 1][0]), origin_z - z_unit * (z + 1));

            /** draw the grid filled */
            r.newPart().setMaterial(Color.ORANGE);
            // Each cell is split into two triangles along the diagonal from (z, x) to (z + 1, x +
            // 1).
            for (int z = 0; z < grid_x; z++) {
                for (int x = 0; x < grid_y; x++) {
                    r.triangle_filled(origin_x + x_unit * x, trans(grid[z][x]) - y_offset, origin_z - z_unit * z,
                            origin_x + x_unit * (x + 1), trans(grid[z][x + 1]) - y_offset, origin_z - z_unit * z,
                            origin_x + x_unit * (x + 1), trans(grid[z + 1][x + 1]) - y_offset, origin_z - z_unit * (z + 1));
                    r.triangle_filled(origin_x + x_unit * x, trans(grid[z][x]) - y_offset, origin_z - z_unit * z,
                            origin_x + x_unit * (x + 1), trans(grid[z + 1][x + 1]) - y_offset, origin_z - z_unit * (z + 1),
                            origin_x + x_unit * x, trans(grid[z + 1][x]) - y_offset, origin_z - z_unit * (z + 1));
                }
            }
            r.newPart().setMaterial(Color.BLUE);
            // Repeats the same triangles with two vertices swapped, giving each face the opposite
            // winding in a second color.
            for (int z = 0; z < grid_x; z++) {
                for (int x = 0; x < grid_y; x++) {
                    r.triangle_filled(origin_x + x_unit * x, trans(grid[z][x]) - y_offset, origin_z - z_unit * z,
                            origin_x + x_unit * (x + 1), trans(grid[z + 1][x + 1]) - y_offset, origin_z - z_unit * (z + 1),
                            origin_x + x_unit * (x + 1), trans(grid[z][x + 1]) - y_offset, origin_z - z_unit * z);
                    r.triangle_filled(origin_x + x_unit * x, trans(grid[z][x]) - y_offset, origin_z - z_unit * z,
                            origin_x + x_unit * x, trans(grid[z + 1][x]) - y_offset, origin_z - z_unit * (z + 1),
                            origin_x + x_unit * (x + 1), trans(grid[z + 1][x + 1]) - y_offset, origin_z - z_unit * (z + 1));
                }
            }

            /** show the two axis **/
            r.newPart(ShapeType.Lines).setMaterial(Color.RED)
                    .line(0, 0, 0, 0, 0, 100);
            // With the red segment above, this marks the origin: red runs 100 units along +z and
            // blue 100 units along +x, whatever the chart's size.
            r.newPart(ShapeType.Lines).setMaterial(Color.BLUE)
                    .line(0, 0, 0, 100, 0, 0);

        };
        // Cleared after newShape is assigned, as refreshShape does.
        solidified = false;
    }

}
