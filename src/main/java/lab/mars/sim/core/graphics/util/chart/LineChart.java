/*
 * Draws named series of (x, y) points as polylines in a 2D chart, with tick marks, numeric labels
 * and axis captions. add appends each point to its series and widens shared x and y ranges. The
 * drawMethod callback installed by the constructor reads those lists and ranges each time it runs,
 * and maps points into the plotting area through trans_x and trans_y. The chart is centered on the
 * origin and is width by height in size, with ticks and labels drawn outside its left and bottom
 * edges.
 */
package lab.mars.sim.core.graphics.util.chart;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.utils.Align;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import lab.mars.sim.core.graphics.CanvasDrawable;
import lab.mars.sim.core.graphics.util.ColorSpectrum;
import lab.mars.sim.core.graphics.util.WidthHeight;

import org.apache.commons.math3.util.FastMath;

/**
 * Draws several lines in a colorful 2D coordinates system.
 */
public class LineChart extends CanvasDrawable {
    public static final String default_series = "default";

    public static final float spacing1 = 5;
    public static final float spacing2 = 10;
    public static final float font_scale1 = .5f;
    public static final float font_scale2 = .7f;
    public static final float segment_line_width = 7;
    public static final float segment_padding = 5;

    /**
     * A HashMap, so the order in which series are drawn is not their insertion order. Within a
     * series, points keep insertion order and are joined in that order, not sorted by x.
     */
    private final Map<String, ArrayList<float[]>> lines;

    private float min_x;
    private float max_x;
    private float min_y;
    private float max_y;

    private final float width;
    private final float height;
    private final float margin_left;
    private final float margin_right;
    private final float margin_top;
    private final float margin_bottom;
    private final float segment_x;
    private final float segment_y;

    private final int max_v_segment;
    private final int max_h_segment;

    private final String axis_x_desc;
    private final String axis_y_desc;

    private int v_segment;
    private int h_segment;

    private final float x_offset;
    private final float y_offset;

    private final float valid_width;
    private final float valid_height;

    private final ColorSpectrum colorSpectrum;

    public LineChart(String axis_x_desc, String axis_y_desc) {
        this(axis_x_desc, axis_y_desc, 400, 200, 5, 4);
    }

    /**
     * width and height are ints here, so the halves use integer division. For example, a width of
     * 401 gives margin_left -200 and margin_right 200. The defaults of 400 by 200 give margins of
     * -200, 200, 100 and -100.
     */
    public LineChart(String axis_x_desc, String axis_y_desc, int width, int height, int max_v_segment, int max_h_segment) {
        this.axis_x_desc = axis_x_desc;
        this.axis_y_desc = axis_y_desc;
        this.width = width;
        this.height = height;
        this.max_v_segment = max_v_segment;
        this.max_h_segment = max_h_segment;
        this.colorSpectrum = new ColorSpectrum();
        this.lines = new HashMap<>();

        this.margin_left = -width / 2;
        this.margin_right = width / 2;
        this.margin_top = height / 2;
        this.margin_bottom = -height / 2;
        // Ticks stick out segment_line_width (7) units past the left and bottom edges; with the
        // defaults, segment_x is -207 and segment_y is -107.
        this.segment_x = margin_left - segment_line_width;
        this.segment_y = margin_bottom - segment_line_width;

        this.min_y = Float.POSITIVE_INFINITY;
        this.min_x = Float.POSITIVE_INFINITY;
        this.max_y = Float.NEGATIVE_INFINITY;
        this.max_x = Float.NEGATIVE_INFINITY;

        // The data area is inset by spacing1 on the left and bottom only, so the largest x lands
        // on margin_right. With the defaults, data x spans -195..200 and data y spans -95..100.
        this.x_offset = margin_left + spacing1;
        this.y_offset = margin_bottom + spacing1;

        this.valid_width = width - spacing1;
        this.valid_height = height - spacing1;

        draw_method();
    }

    public LineChart add(float x, float y) {
        add(default_series, x, y);
        return this;
    }

    public LineChart add(String series, float x, float y) {
        ArrayList<float[]> points = lines.get(series);
        if (points == null) {
            points = new ArrayList<>();
            lines.put(series, points);
            // Asked once when a series first appears; the draw callback asks again with the same
            // key for the line's color.
            colorSpectrum.getColorFor(series);
        }
        points.add(new float[]{x, y});
        min_x = FastMath.min(min_x, x);
        max_x = FastMath.max(max_x, x);
        min_y = FastMath.min(min_y, y);
        max_y = FastMath.max(max_y, y);

        return this;
    }

    /**
     * With the defaults, min_x 0 and max_x 10, x = 5 maps to -195 + 395 * 0.5 = 2.5. If only one
     * distinct x exists, every point maps to 0, the chart's center.
     */
    private float trans_x(float x) {
        if (max_x == min_x) {
            return 0;
        }
        return x_offset + valid_width * (x - min_x) / (max_x - min_x);
    }

    /**
     * With the defaults, min_y 0 and max_y 4, y = 1 maps to -95 + 195 * 0.25 = -46.25. If all y
     * values are equal, every point maps to 0.
     */
    private float trans_y(float y) {
        if (max_y == min_y) {
            return 0;
        }
        return y_offset + valid_height * (y - min_y) / (max_y - min_y);
    }

    private void draw_method() {
        drawMethod = r -> {
            /** draw the two axis **/
            r.setColor(Color.BLACK);
            {
                this.v_segment = max_v_segment;
                this.h_segment = max_h_segment;
                // With the defaults, (200 - 5) / 5 = 39, so the six ticks run from y = 100 down to
                // -95, matching the data area. Horizontally, (400 - 5) / 4 = 98.75 gives five
                // ticks from x = 200 down to -195.
                float segment_v_width = (height - spacing1) / v_segment;
                for (int i = 0; i <= v_segment; i++) {
                    float y = margin_top - segment_v_width * i;
                    r.line(segment_x, y, margin_left, y);
                }
                r.line(margin_left, margin_top, margin_left, margin_bottom);

                float segment_h_width = (width - spacing1) / h_segment;
                for (int i = 0; i <= h_segment; i++) {
                    float x = margin_right - segment_h_width * i;
                    r.line(x, segment_y, x, margin_bottom);
                }
                r.line(margin_left, margin_bottom, margin_right, margin_bottom);

                float axis_y_width = 0;
                // Only the height of this measurement is used, to reserve room for the x labels
                // under the axis caption. This call is also made when no points exist and min_x is
                // still infinite.
                WidthHeight x_str_layout = r.info(Float.toString(min_x));
                float axis_x_height = x_str_layout.height * font_scale1;
                // Without points, no lines or numeric labels are drawn, and axis_y_width stays 0
                // for placing the y caption.
                if (!lines.isEmpty()) {
                    /** draw the line graph **/
                    lines.forEach((k, line) -> {
                        r.setColor(colorSpectrum.getColorFor(k));
                        // A series with a single point draws nothing.
                        int endIdx = line.size() - 1;
                        for (int i = 0; i < endIdx; i++) {
                            float[] v1 = line.get(i);
                            float[] v2 = line.get(i + 1);
                            r.line(trans_x(v1[0]), trans_y(v1[1]), trans_x(v2[0]), trans_y(v2[1]));
                        }
                    });

                    r.setColor(Color.BLACK);

                    r.fontScale(font_scale1);

                    // Label i shows min_x + i * (max_x - min_x) / h_segment at x_offset + i *
                    // segment_h_width. This is the same place as the tick drawn from the right
                    // edge, so labels and ticks line up.
                    float delta = (max_x - min_x) / h_segment;
                    for (int i = 0; i <= h_segment; i++) {
                        float value = min_x + delta * i;
                        String str = Float.toString(value);
                        x_str_layout = r.info(str);
                        // The measured width is multiplied by the font scale, as everywhere info
                        // is used here; subtracting half of it centers the label on its tick.
                        float x = x_offset + segment_h_width * i - x_str_layout.width * font_scale1 / 2;
                        r.text(str, x, segment_y - spacing1);
                    }

                    delta = (max_y - min_y) / v_segment;
                    // This tracks the widest y label, so the y caption can be placed clear of all
                    // of them.
                    axis_y_width = Float.NEGATIVE_INFINITY;
                    for (int i = 0; i <= v_segment; i++) {
                        float value = min_y + delta * i;
                        String str = Float.toString(value);
                        WidthHeight y_str_layout = r.info(str);
                        // Half the scaled text height is added to the tick's y, placing the label
                        // around its tick.
                        float y = y_offset + segment_v_width * i + y_str_layout.height * font_scale1 / 2;
                        float x = segment_x - spacing1 - y_str_layout.width * font_scale1;
                        axis_y_width = FastMath.max(axis_y_width, y_str_layout.width * font_scale1);
                        r.text(str, x, y);
                    }


                }
                r.fontScale(font_scale2);

                x_str_layout = r.info(axis_x_desc);
                float x = (margin_left + margin_right - x_str_layout.width * font_scale2) / 2;
                // The x caption sits below the tick ends, the label row and spacing2. With the
                // defaults, this is -107 - 5 - 10 minus the scaled label height.
                float y = segment_y - spacing1 - axis_x_height - spacing2;
                r.text(axis_x_desc, x, y);

                x_str_layout = r.info(axis_y_desc);
                // The y caption is placed left of the ticks, the widest y label and spacing2, and
                // is centered vertically on the chart through Align.center.
                x = segment_x - spacing1 - spacing2 - axis_y_width - x_str_layout.width * font_scale2 / 2;
                y = (margin_bottom + margin_top + x_str_layout.height * font_scale2) / 2;

                r.text(axis_y_desc, x, y, Align.center);
            }
        };
    }
}
