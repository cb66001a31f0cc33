/*
 * Runs the shared graphics scenario with both GUI flags set and a 0.05 s tick. It checks that the
 * game stays fewer than 10 units ahead and that drawing takes about one tick of real time per
 * frame.
 */
package lab.mars.windr.simArchGraphics;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class GraphicsSynchronizedTimeModeTest extends GraphicsScenario {

    @Override
    GUIConfiguration configuration(List<Drawer> drawers) {
        return new GUIConfiguration(drawers, true, true);
    }

    @Override
    float deltaTime() {
        return 0.05f;
    }

    @Test
    void each_frame_stays_for_its_tick_s_time() throws Exception {
        start();
        awaitEndAndCheckFrames();
        assertTrue(maxLead < 10);
        // a sync-mode frame ends once drawn; here each stays on screen for a whole tick
        assertTrue((lastDrawn - firstDrawn) / 1e9 >= (LAST_TICK - 1) * deltaTime() * 0.95);
    }
}
