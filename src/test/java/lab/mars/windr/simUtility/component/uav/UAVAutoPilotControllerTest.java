/*
 * Flies an autopilot-driven agent from the origin toward a fixed point to its right and above it.
 * It records every position written back and the distance to the target at each arrival report.
 * The test ends the game at the first arrival and checks three things: the agent came within
 * APPROACH, it took under 400 ticks, and it had already turned right and climbed a quarter of the
 * way along the path.
 */
package lab.mars.windr.simUtility.component.uav;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Vector3;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import lab.mars.windr.Wait;
import lab.mars.windr.agentSimArch.agent.Agent;
import lab.mars.windr.agentSimArch.game.Game;
import lab.mars.windr.agentSimArch.game.GameConfiguration;
import lab.mars.windr.agentSimArch.game.Global;
import lab.mars.windr.agentSimArch.state.StateMap;
import lab.mars.windr.simUtility.agent.SimUtilityAgentStateName;
import lab.mars.windr.simUtility.agent.physics.PhysicsUtilityFactory;
import lab.mars.windr.simUtility.component.LocalTransform;

import org.junit.jupiter.api.Test;

class UAVAutoPilotControllerTest {
    static final float APPROACH = 10;

    @Test
    void the_uav_turns_and_climbs_to_a_target_aside_and_above_and_reports_arrival() throws Exception {
        // it starts at the origin heading +z; the target is to its right (+x) and above
        Vector3 target = new Vector3(120, 60, 150);
        List<Vector3> path = new CopyOnWriteArrayList<>();
        List<Float> arrivals = new CopyOnWriteArrayList<>();
        Agent uav = new Agent("uav") {
            {
                extendStateMap(() -> new StateMap<>(PhysicsUtilityFactory.INSTANCE.newLocalTransform(new Vector3(), new Quaternion())));
                addComponent(new UAVAutoPilotController("autopilot", new UAVFlightControllerParameters(0.5f, 40f, 50f, APPROACH),
                        agent -> agent.getState(SimUtilityAgentStateName.LocalTransform),
                        (agent, transform) -> {
                            // Copies the position so that later moves of the transform do not
                            // alter the recorded points.
                            path.add(transform.getWorldPosition().cpy());
                            agent.setState(SimUtilityAgentStateName.LocalTransform, transform);
                        },
                        agent -> target,
                        (agent, reached) -> arrivals.add(agent.<LocalTransform>getState(SimUtilityAgentStateName.LocalTransform).getWorldPosition().dst(target)),
                        agent -> 20f));
            }
        };
        Game.start(new GameConfiguration(0.05f, () -> new ArrayList<>(List.of(uav))), false);
        Wait.until(() -> !arrivals.isEmpty());
        Game.end();

        assertTrue(arrivals.get(0) <= APPROACH);
        // a tick moves it 1 unit: it arrived on a fairly direct course
        assertTrue(Global.now() < 400);
        Vector3 quarter = path.get(path.size() / 4);
        assertTrue(quarter.x > 0 && quarter.y > 0, "it turned right and climbed from the start");
    }
}
