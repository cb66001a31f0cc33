/*
 * Starts a gravity-free physics game holding two radar agents and a box target, then checks each
 * radar's effective area and collision hull against the range equation. The near radar sits at the
 * origin with power PT. The far one sits at x = 1000 with 16 times the power, so its reach must
 * double, because range grows with the fourth root of power. The target lies on the near radar's
 * axis at half its reach, so only the near hull overlaps it. Finally the far radar is switched
 * off, and its area must clear and its hull become a lasting sphere.
 */
package lab.mars.windr.simUtility.component.radar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.physics.bullet.collision.btBoxShape;
import com.badlogic.gdx.physics.bullet.collision.btCollisionShape;
import com.badlogic.gdx.physics.bullet.collision.btConvexHullShape;
import com.badlogic.gdx.physics.bullet.collision.btSphereShape;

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
import lab.mars.windr.simUtility.agent.radar.RadarStateFactory;
import lab.mars.windr.simUtility.component.LocalTransform;
import lab.mars.windr.simUtility.component.physics.CollisionListener;
import lab.mars.windr.simUtility.component.physics.PhysicalController;
import lab.mars.windr.simUtility.model.physics.BodyObject;
import lab.mars.windr.simUtility.model.physics.CollisionObject;
import lab.mars.windr.simUtility.model.physics.Physics;
import lab.mars.windr.simUtility.model.physics.PhysicsConfiguration;
import lab.mars.windr.simUtility.model.radar.Radar;
import lab.mars.windr.simUtility.model.radar.RadarEffectiveArea;

import org.junit.jupiter.api.Test;

class RadarSimulationControllerTest {
    static final int PT = 100000, LAMBDA = 30;
    static final float K = 1, L = 3, RCS = 2;

    /**
     * Collects the ids reported at contact start and end into copy-on-write lists, so the test
     * thread can read them while the game's callbacks append.
     */
    static class Seen extends CollisionListener {
        final List<String> started = new CopyOnWriteArrayList<>(), ended = new CopyOnWriteArrayList<>();

        @Override
        public void onCollisionStart(String collidedObjId) {
            started.add(collidedObjId);
        }

        @Override
        public void onCollisionStay(String collidedObjId, Vector3 selfContactPoint, Vector3 collidedObjContactPoint) {
        }

        @Override
        public void onCollisionEnd(String collidedObjId) {
            ended.add(collidedObjId);
        }
    }

    static class RadarAgent extends Agent {
        final Seen seen = new Seen();

        RadarAgent(String id, int pt, Vector3 position) {
            super(id);
            // The radar states are built inside extendStateMap; the collision body starts at the
            // same position as the local transform, which the controller is given through its
            // getter.
            extendStateMap(() -> new StateMap<>(
                    RadarStateFactory.INSTANCE.newRadar(pt, true, LAMBDA, 30f, true),
                    RadarStateFactory.INSTANCE.newRadarEffectiveArea(),
                    RadarStateFactory.INSTANCE.newRadarCollision(id, position, new Quaternion(), BodyObject.ALL_FLAG, BodyObject.ALL_FLAG),
                    PhysicsUtilityFactory.INSTANCE.newLocalTransform(position, new Quaternion())));
            addComponent(new RadarSimulationController(id + " radar", new RadarControllerConfiguration(K, L, 1, RCS, 3),
                    agent -> agent.getState(SimUtilityAgentStateName.LocalTransform), null, null, null, null, seen));
        }

        /**
         * Returns null until the controller has computed an area, and again after the radar is
         * switched off, which is why the test polls it.
         */
        RadarEffectiveArea area() {
            return getState(SimUtilityAgentStateName.RadarEffectiveArea);
        }

        btCollisionShape hull() {
            return this.<CollisionObject>getState(SimUtilityAgentStateName.CollisionObject).getBody().getCollisionShape();
        }
    }

    static class Target extends Agent {
        Target(Vector3 position) {
            super("target");
            extendStateMap(() -> new StateMap<>(
                    PhysicsUtilityFactory.INSTANCE.newPhysicalObject("target", BodyObject.OBJECT_FLAG, BodyObject.ALL_FLAG, BodyObject.ALL_FLAG,
                            1f, new btBoxShape(new Vector3(1, 1, 1)), position, new Quaternion()),
                    PhysicsUtilityFactory.INSTANCE.newPhysicalDriverQueue(),
                    PhysicsUtilityFactory.INSTANCE.newLocalTransform(position, new Quaternion())));
            addComponent(new PhysicalController("target body", new Seen()));
        }
    }

    /**
     * The range equation with the main lobe only: the gain on the axis is 500.
     */
    static float reach(int pt) {
        // With PT = 100000, LAMBDA = 30, RCS = 2, K = 1 and L = 3 this gives (9e10 / (1984.4 ×
        // 3))^0.25 ≈ 62.4; 16 × PT gives twice that, about 124.7.
        return (float) Math.pow(pt * 500.0 * LAMBDA * LAMBDA * RCS / (Math.pow(4 * Math.PI, 3) * K * L), 0.25);
    }

    static float farthest(RadarEffectiveArea area) {
        // Takes the largest distance from the origin over all ring points. The points are relative
        // to the radar: the far radar at x = 1000 still yields only about twice the near reach.
        float farthest = 0;
        for (List<Vector3> ring : area.getAllRoundPoints())
            for (Vector3 point : ring) farthest = Math.max(farthest, point.len());
        return farthest;
    }

    @Test
    void a_radar_reaches_as_far_as_the_range_equation_says_and_switched_off_covers_nothing() throws Exception {
        Physics.Companion.ignite();
        RadarAgent[] radars = new RadarAgent[2];
        Vector3 farPosition = new Vector3(1000, 0, 0);
        Game.start(new GameConfiguration(0.05f, new Physics(new PhysicsConfiguration(new Vector3())), () -> {
            radars[0] = new RadarAgent("near", PT, new Vector3());
            radars[1] = new RadarAgent("far", 16 * PT, farPosition);
            // on the main lobe's axis, which is the radar's front (+z), inside the near reach
            return new ArrayList<>(List.of(radars[0], radars[1], new Target(new Vector3(0, 0, reach(PT) / 2))));
        }), false);

        // The areas are computed by the running game, so the test waits until both exist.
        Wait.until(() -> radars[0].area() != null && radars[1].area() != null);
        float near = farthest(radars[0].area());
        assertEquals(reach(PT), near, near * 1e-3);
        assertEquals(2 * near, farthest(radars[1].area()), near * 1e-2);
        assertEquals(farPosition, radars[1].area().getPosition());

        // the collision hull is the area, placed at the radar
        Wait.until(() -> radars[1].hull() instanceof btConvexHullShape);
        Vector3 min = new Vector3(), max = new Vector3();
        // An identity transform gives the hull's box in its own frame, where the lobe points along
        // +z, so max.z should lie within 5% of the far reach of about 124.7.
        radars[1].hull().getAabb(new Matrix4(), min, max);
        assertEquals(2 * near, max.z, near * 0.05);
        // The target at z ≈ 31.2 lies within the near reach of 62.4. The far radar reaches about
        // 124.7 but sits 1000 units away, so only the near radar reports the target.
        Wait.until(() -> radars[0].seen.started.contains("target"));
        assertTrue(radars[1].seen.started.isEmpty());
        // the area senses the target and does not push it out
        int seenAt = Global.now();
        // 100 ticks at 0.05 s is 5 s of contact, during which there must be no end event and no
        // movement of the target.
        Wait.until(() -> Global.now() > seenAt + 100);
        assertEquals(List.of(), radars[0].seen.ended);
        assertEquals(new Vector3(0, 0, reach(PT) / 2), Global.findAgent("target").<LocalTransform>getState(SimUtilityAgentStateName.LocalTransform).getWorldPosition());

        Radar model = radars[1].getState(SimUtilityAgentStateName.Radar);
        btCollisionShape hull = radars[1].hull();
        model.setOn(false);
        // The area and the hull both change after setOn(false), on the game's own schedule, so the
        // test waits for both.
        Wait.until(() -> radars[1].area() == null && radars[1].hull() instanceof btSphereShape);
        // the hull is freed, and the sphere that replaced it stays while the radar is off
        btCollisionShape off = radars[1].hull();
        int offAt = Global.now();
        Wait.until(() -> Global.now() > offAt + 5);
        assertSame(off, radars[1].hull());
        // The convex hull captured before switching off must have been disposed, not just
        // replaced.
        assertTrue(hull.isDisposed());
        Game.end();
    }
}
