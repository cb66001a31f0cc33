/*
 * Starts a gravity-free physics game at 60 ticks per second with three boxes and checks driving,
 * collisions and waking a sleeping body. The left box gets an impulse toward the right one. When
 * they touch, each Listener records the events and queues a push back, so the contact starts,
 * stays and ends. A third box far away rests until tick 240 and then gets an impulse, and its
 * decision maker ends the game at tick 300.
 */
package lab.mars.windr.simUtility.model.physics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.physics.bullet.collision.btBoxShape;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import lab.mars.windr.Wait;
import lab.mars.windr.agentSimArch.agent.Agent;
import lab.mars.windr.agentSimArch.decidable.Decidable;
import lab.mars.windr.agentSimArch.game.Game;
import lab.mars.windr.agentSimArch.game.GameConfiguration;
import lab.mars.windr.agentSimArch.game.GameStatus;
import lab.mars.windr.agentSimArch.game.Global;
import lab.mars.windr.agentSimArch.state.StateMap;
import lab.mars.windr.simUtility.agent.SimUtilityAgentStateName;
import lab.mars.windr.simUtility.agent.physics.PhysicsUtilityFactory;
import lab.mars.windr.simUtility.component.LocalTransform;
import lab.mars.windr.simUtility.component.physics.CollisionListener;
import lab.mars.windr.simUtility.component.physics.PhysicalController;

import org.junit.jupiter.api.Test;

class PhysicsTest {
    /**
     * Half the box edge: two boxes touch when their centers are 10 apart.
     */
    static final float HALF_SIZE = 5;

    /**
     * Records the events of a body; once hit it pushes itself back with a force, so the contact
     * ends again.
     */
    static class Listener extends CollisionListener {
        final List<String> events = new CopyOnWriteArrayList<>();
        final List<Vector3> stayPoints = new CopyOnWriteArrayList<>();
        volatile float xAtStart;
        final Vector3 pushBack;

        Listener(Vector3 pushBack) {
            this.pushBack = pushBack;
        }

        @Override
        public void onCollisionStart(String collidedObjId) {
            events.add("start " + collidedObjId);
            // Records where this box was at first contact; it is written on the game's thread, so
            // it is volatile for the test thread.
            xAtStart = getBindAgent().<LocalTransform>getState(SimUtilityAgentStateName.LocalTransform).getWorldPosition().x;
            // Opposite forces of ±6000 on the two boxes are what separate them, so an end event
            // follows.
            getBindAgent().<LinkedBlockingQueue<IPhysicalDrive>>getState(SimUtilityAgentStateName.PhysicalDrivers)
                    .add(new Force(pushBack, new Vector3()));
        }

        @Override
        public void onCollisionStay(String collidedObjId, Vector3 selfContactPoint, Vector3 collidedObjContactPoint) {
            events.add("stay " + collidedObjId);
            stayPoints.add(selfContactPoint);
            stayPoints.add(collidedObjContactPoint);
        }

        @Override
        public void onCollisionEnd(String collidedObjId) {
            events.add("end " + collidedObjId);
        }
    }

    static class Box extends Agent {
        final Listener listener;

        Box(String id, float x, Vector3 pushBack, IPhysicalDrive... drives) {
            super(id);
            listener = new Listener(pushBack);
            Vector3 position = new Vector3(x, 0, 0);
            // The given drives are held here and copied into the drive-queue state once
            // extendStateMap has created it.
            LinkedBlockingQueue<IPhysicalDrive> queue = new LinkedBlockingQueue<>(List.of(drives));
            extendStateMap(() -> new StateMap<>(
                    PhysicsUtilityFactory.INSTANCE.newPhysicalObject(id, BodyObject.OBJECT_FLAG, BodyObject.ALL_FLAG, BodyObject.ALL_FLAG,
                            1f, new btBoxShape(new Vector3(HALF_SIZE, HALF_SIZE, HALF_SIZE)), position, new Quaternion()),
                    PhysicsUtilityFactory.INSTANCE.newPhysicalDriverQueue(),
                    PhysicsUtilityFactory.INSTANCE.newLocalTransform(position, new Quaternion())));
            this.<LinkedBlockingQueue<IPhysicalDrive>>getState(SimUtilityAgentStateName.PhysicalDrivers).addAll(queue);
            addComponent(new PhysicalController(id + " body", listener));
        }

        float x() {
            return this.<LocalTransform>getState(SimUtilityAgentStateName.LocalTransform).getWorldPosition().x;
        }
    }

    @Test
    void a_driven_body_moves_and_two_bodies_that_meet_are_reported_to_both() throws Exception {
        Physics.Companion.ignite();
        Box[] boxes = new Box[3];
        Game.start(new GameConfiguration(1 / 60f, new Physics(new PhysicsConfiguration(new Vector3())), () -> {
            // An impulse of 60 on mass 1 gives 60 units per second, one unit per tick. The center
            // reaches x = 20, ten from the right box at 30, about 50 ticks in.
            boxes[0] = new Box("left", -30, new Vector3(-6000, 0, 0), new Impulse(new Vector3(60, 0, 0), new Vector3()));
            boxes[1] = new Box("right", 30, new Vector3(6000, 0, 0));
            boxes[2] = new Box("asleep", 1000, new Vector3()).setDecisionMaker(new Decidable() {
                @Override
                public void act() {
                    // at rest for 4 s, Bullet has put it to sleep; a drive still moves it
                    if (Global.now() == 240)
                        boxes[2].<LinkedBlockingQueue<IPhysicalDrive>>getState(SimUtilityAgentStateName.PhysicalDrivers).add(new Impulse(new Vector3(60, 0, 0), new Vector3()));
                    if (Global.now() == 300) Game.end();
                }
            });
            return new ArrayList<>(List.of(boxes));
        }), false);

        // Both end events mean both push backs have separated the boxes; the test then waits for
        // the decision maker's Game.end at tick 300.
        Wait.until(() -> boxes[0].listener.events.contains("end right") && boxes[1].listener.events.contains("end left"));
        Wait.until(() -> Game.status() == GameStatus.Ended);
        // From tick 240 to 300 the impulse of 60 moves the box about 60 units, to near x = 1060;
        // the bound of 1030 leaves room for a late or partial push.
        assertTrue(boxes[2].x() > 1030, "the sleeping box was driven");

        for (Box box : List.of(boxes[0], boxes[1])) {
            List<String> events = box.listener.events;
            String other = box == boxes[0] ? "right" : "left";
            assertEquals("start " + other, events.get(0));
            assertEquals("stay " + other, events.get(1));
            assertEquals("end " + other, events.get(events.size() - 1));
            // the contact points lie where the bodies touch, between their centers
            for (Vector3 point : box.listener.stayPoints)
                assertTrue(point.x > -30 + HALF_SIZE - 1 && point.x < 30 - HALF_SIZE + 1);
        }
        // the impulse carried the left box from -30 until it touched the right one, which had stayed
        assertEquals(20, boxes[0].listener.xAtStart, 2);
        // The right box has no drive of its own until contact starts, so at that moment it is
        // still at its start of 30.
        assertEquals(30, boxes[1].listener.xAtStart, 0.1);
        // After the push backs the boxes have moved apart and have not swapped order.
        assertTrue(boxes[0].x() < boxes[1].x());
    }
}
