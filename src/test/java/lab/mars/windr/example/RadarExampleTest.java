/*
 * Runs RadarExample.run on its own thread and waits up to two minutes for the game to end by
 * itself. It then checks the final tick, that the radar holds an effective-area state, and that
 * the UAV finished near TARGET.
 */
package lab.mars.windr.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import lab.mars.windr.agentSimArch.game.Game;
import lab.mars.windr.agentSimArch.game.GameStatus;
import lab.mars.windr.agentSimArch.game.Global;
import lab.mars.windr.simUtility.agent.SimUtilityAgentStateName;
import lab.mars.windr.simUtility.component.LocalTransform;

import org.junit.jupiter.api.Test;

class RadarExampleTest {

    @Test
    void the_example_runs_its_ticks_and_ends_by_itself() throws Exception {
        Thread example = new Thread(RadarExample::run);
        example.start();
        // The join has a limit, so a run that never ends fails on isAlive instead of hanging the
        // build.
        example.join(120_000);
        assertFalse(example.isAlive());
        assertEquals(GameStatus.Ended, Game.status());
        // The clock stays at the tick where the UAV's act called Game.end.
        assertEquals(RadarExample.TICKS, Global.now());
        assertNotNull(Global.findAgent("radar").getState(SimUtilityAgentStateName.RadarEffectiveArea));
        LocalTransform uav = Global.findAgent("uav").getState(SimUtilityAgentStateName.LocalTransform);
        // it started 300 away; after arriving it flies on straight for a few ticks
        assertTrue(uav.getWorldPosition().dst(RadarExample.TARGET) < 100);
    }
}
