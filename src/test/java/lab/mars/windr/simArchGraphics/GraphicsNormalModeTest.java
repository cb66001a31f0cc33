/*
 * Runs the GraphicsScenario game with each tick drawn in 1/50 s. It expects the game to get more
 * than 30 ticks ahead of drawing, pause while frames wait, and then resume on its own as they are
 * drawn.
 */
package lab.mars.windr.simArchGraphics;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import lab.mars.windr.Wait;
import lab.mars.windr.agentSimArch.game.Game;
import lab.mars.windr.agentSimArch.game.GameStatus;
import lab.mars.windr.agentSimArch.game.Global;

import org.junit.jupiter.api.Test;

class GraphicsNormalModeTest extends GraphicsScenario {

    @Override
    GUIConfiguration configuration(List<Drawer> drawers) {
        // each tick of 1 time unit is drawn in 1/50 s
        return new GUIConfiguration(drawers, 50f);
    }

    @Test
    void the_game_runs_ahead_pauses_while_frames_wait_and_resumes_as_they_drain() throws Exception {
        start();
        Wait.until(() -> Game.status() == GameStatus.Paused);
        int pausedAt = Global.now();
        assertTrue(pausedAt > 30);
        // The clock passing pausedAt shows the game resumed without any explicit resume call.
        Wait.until(() -> Global.now() > pausedAt);
        awaitEndAndCheckFrames();
        // maxLead is the largest gap seen between the game's clock and the tick being drawn.
        assertTrue(maxLead > 30);
    }
}
