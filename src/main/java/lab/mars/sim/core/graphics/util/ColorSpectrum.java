/*
 * Hands out one Color per series name and stores it in a map that is never emptied.
 */
package lab.mars.sim.core.graphics.util;

import com.badlogic.gdx.graphics.Color;

import java.util.HashMap;
import java.util.Map;

/**
 * Gives each series its own colour, the same one every time. Hues step by the golden angle, so
 * neighbouring series stay far apart.
 */
public class ColorSpectrum {
    private final Map<String, Color> colors = new HashMap<>();

    public Color getColorFor(String series) {
        // The map size is read before the new entry is stored. So the first series gets hue 0, the
        // second 137.5, the third 275, and the fourth 52.5.
        return colors.computeIfAbsent(series, s -> new Color(1, 1, 1, 1).fromHsv(colors.size() * 137.5f % 360, 0.8f, 0.8f));
    }
}
