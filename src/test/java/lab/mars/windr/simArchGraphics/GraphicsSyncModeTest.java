/*
 * Runs the shared graphics scenario with a GUI configuration whose second argument is true, then
 * checks that the game's recorded lead over the drawn frames stays below 10 time units.
 */
package lab.mars.windr.simArchGraphics;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class GraphicsSyncModeTest extends GraphicsScenario {

    @Override
    GUIConfiguration configuration(List<Drawer> drawers) {
        return new GUIConfiguration(drawers, true);
    }

    @Test
    void the_game_waits_for_each_frame() throws Exception {
        start();
        awaitEndAndCheckFrames();
        // the frame being drawn, the one in the window's cache, the one being handed over and the
        // one waiting for them: never the 30 time units that normal mode lets the game run ahead
        assertTrue(maxLead < 10);
    }
}
