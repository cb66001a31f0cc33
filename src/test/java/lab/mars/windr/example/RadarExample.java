/*
 * Demo built on the agent framework: a radar agent and a UAV whose autopilot flies it toward
 * TARGET, with Physics and Graphics as the committees passed to Game.start. The radar component
 * reads its pose from the LocalTransform state and prints when contact with another object starts.
 * The UAV's decision maker ends the game at tick TICKS. UAVDrawer sets up a red box at the target
 * and a yellow box that follows the UAV. run blocks until the game ends, and main then exits the
 * JVM.
 */
package lab.mars.windr.example;

import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g3d.utils.CameraInputController;
import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Vector3;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lab.mars.sim.core.graphics.GraphicsWindow;
import lab.mars.sim.core.graphics.MeshDrawable;
import lab.mars.sim.core.util.Return;
import lab.mars.windr.agentSimArch.agent.Agent;
import lab.mars.windr.agentSimArch.decidable.Decidable;
import lab.mars.windr.agentSimArch.game.Game;
import lab.mars.windr.agentSimArch.game.GameConfiguration;
import lab.mars.windr.agentSimArch.game.Global;
import lab.mars.windr.agentSimArch.game.IVCSCommittee;
import lab.mars.windr.agentSimArch.state.State;
import lab.mars.windr.agentSimArch.state.StateMap;
import lab.mars.windr.simArchGraphics.Drawer;
import lab.mars.windr.simArchGraphics.GUIConfiguration;
import lab.mars.windr.simArchGraphics.Graphics;
import lab.mars.windr.simUtility.agent.SimUtilityAgentStateName;
import lab.mars.windr.simUtility.agent.physics.PhysicsUtilityFactory;
import lab.mars.windr.simUtility.agent.radar.RadarStateFactory;
import lab.mars.windr.simUtility.component.LocalTransform;
import lab.mars.windr.simUtility.component.physics.CollisionListener;
import lab.mars.windr.simUtility.component.radar.RadarControllerConfiguration;
import lab.mars.windr.simUtility.component.radar.RadarSimulationController;
import lab.mars.windr.simUtility.component.uav.UAVAutoPilotController;
import lab.mars.windr.simUtility.component.uav.UAVFlightControllerParameters;
import lab.mars.windr.simUtility.drawer.radar.RadarDrawer;
import lab.mars.windr.simUtility.model.physics.BodyObject;
import lab.mars.windr.simUtility.model.physics.Physics;
import lab.mars.windr.simUtility.model.physics.PhysicsConfiguration;

/**
 * A radar watches a UAV that flies to its target; the window shows both. Ends by itself after
 * {@link #TICKS} ticks, or when the window closes.
 */
public class RadarExample {
    /**
     * With a delta time of 0.05 per tick, 240 ticks span 12 time units.
     */
    static final int TICKS = 240;
    /**
     * From the UAV's start at (150, 0, 150), the offset is (-270, 60, -210), about 347 units away.
     */
    static final Vector3 TARGET = new Vector3(-120, 60, -60);

    static class Radar extends Agent {
        Radar(String id, Vector3 position) {
            super(id);
            // The same identity rotation is handed to both the collision state and the transform
            // state.
            Quaternion rotation = new Quaternion();
            extendStateMap(() -> new StateMap<>(
                    RadarStateFactory.INSTANCE.newRadar(2000000, true, 30, 30f, false),
                    RadarStateFactory.INSTANCE.newRadarEffectiveArea(),
                    RadarStateFactory.INSTANCE.newRadarCollision(id, position, rotation, BodyObject.ALL_FLAG, BodyObject.ALL_FLAG),
                    PhysicsUtilityFactory.INSTANCE.newLocalTransform(position, rotation)));
            addComponent(new RadarSimulationController(id + " radar", new RadarControllerConfiguration(),
                    agent -> agent.getState(SimUtilityAgentStateName.LocalTransform), null, null, null, null,
                    new CollisionListener() {
                        @Override
                        public void onCollisionStart(String collidedObjId) {
                            // Only the start of a contact is printed; the stay and end callbacks
                            // do nothing.
                            System.out.println(getBindAgent().getID() + " sees " + collidedObjId);
                        }

                        @Override
                        public void onCollisionStay(String collidedObjId, Vector3 selfContactPoint, Vector3 collidedObjContactPoint) {
                        }

                        @Override
                        public void onCollisionEnd(String collidedObjId) {
                        }
                    }));
        }
    }

    static class UAV extends Agent {
        UAV(String id, Vector3 position) {
            super(id);
            extendStateMap(() -> new StateMap<>(PhysicsUtilityFactory.INSTANCE.newLocalTransform(position, new Quaternion())));
            // The autopilot reads and writes the pose through the two transform lambdas, steers to
            // the fixed TARGET, and prints the tick when it reaches it.
            addComponent(new UAVAutoPilotController(id + " autopilot", new UAVFlightControllerParameters(0.5f, 40f, 50f, 10f),
                    agent -> agent.getState(SimUtilityAgentStateName.LocalTransform),
                    (agent, transform) -> agent.setState(SimUtilityAgentStateName.LocalTransform, transform),
                    agent -> TARGET,
                    (agent, reached) -> System.out.println(agent.getID() + " reached its target at tick " + Global.now()),
                    agent -> 40f));
            setDecisionMaker(new Decidable() {
                @Override
                public void act() {
                    // Checked every tick, so the game ends at the tick where now equals 240;
                    // RadarExampleTest expects the clock to stop there.
                    if (Global.now() == TICKS) Game.end();
                }
            });
        }
    }

    /**
     * Marks the UAV with a small box that follows its transform.
     */
    static class UAVDrawer implements Drawer {
        /**
         * Both meshes are built once. The target box sits at TARGET, while the mark is built at
         * the origin and placed by setting its translation and rotation each frame.
         */
        final MeshDrawable target = new MeshDrawable(b -> b.newPart().setMaterial(Color.RED).box_filled(TARGET.x, TARGET.y, TARGET.z, 6, 6, 6));
        final MeshDrawable mark = new MeshDrawable(b -> b.newPart().setMaterial(Color.YELLOW).box_filled(0, 0, 0, 12, 4, 12));

        @Override
        public Return initial(Map<String, Object> states, float deltaTime, float time) {
            // The two meshes are stored in the frame's states map under these keys.
            states.put("uav mark", mark);
            states.put("uav target", target);
            // look at the scene from above and aside, since the UAV flies in the x-z plane
            Camera camera = ((CameraInputController) states.get(GraphicsWindow.CAMERA_INPUT_CONTROLLER)).camera;
            camera.position.set(0, 450, 450);
            camera.lookAt(0, 0, 0);
            camera.update();
            // Ends by calling update, so the mark is placed on the first frame as well.
            return update(states, deltaTime, time);
        }

        @Override
        public Return update(Map<String, Object> states, float deltaTime, float time) {
            // The "uav" entry is the StateMap of the agent whose ID is "uav", the one built in
            // run.
            StateMap<?, ?> uav = (StateMap<?, ?>) states.get("uav");
            State<LocalTransform> transform = uav.get(SimUtilityAgentStateName.LocalTransform);
            mark.translation.set(transform.getValue().getWorldPosition());
            mark.rotation.set(transform.getValue().getWorldRotation());
            return Return.NotFinish;
        }
    }

    public static void main(String[] args) {
        run();
        // the engine's worker threads outlive the game
        System.exit(0);
    }

    static void run() {
        Physics.Companion.ignite();
        List<IVCSCommittee> committees = new ArrayList<>();
        committees.add(new Physics(new PhysicsConfiguration(new Vector3())));
        // The radar's area is drawn in green at alpha 0.4.
        committees.add(Graphics.start(new GUIConfiguration(List.of(
                new RadarDrawer("radar", stateMap -> new Color(0, 0.8f, 0.3f, 0.4f)),
                new UAVDrawer()), true)));
        // The supplier builds new agents on each call, and true makes start block until the game
        // ends.
        Game.start(new GameConfiguration(0.05f, committees, () -> new ArrayList<>(List.of(
                new Radar("radar", new Vector3(-150, 0, 100)),
                new UAV("uav", new Vector3(150, 0, 150))))), true);
    }
}
