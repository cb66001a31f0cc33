/*
 * Runs one shared Bullet dynamics world for the simulation and turns its contacts into collision
 * events for each body's controller. Call ignite before anything else creates Bullet objects, then
 * register every body object and its controller, then call init, which builds the world and adds
 * each registered body. After that, each record call advances the world by the global frame delta.
 * The contact listener maps Bullet's per-object user values back to body objects through the
 * shared companion maps and queues one event for each side of a contact.
 */
package lab.mars.windr.simUtility.model.physics

import com.badlogic.gdx.math.Vector3
import com.badlogic.gdx.physics.bullet.Bullet
import com.badlogic.gdx.physics.bullet.collision.ContactListener
import com.badlogic.gdx.physics.bullet.collision.btCollisionConfiguration
import com.badlogic.gdx.physics.bullet.collision.btCollisionDispatcher
import com.badlogic.gdx.physics.bullet.collision.btCollisionObject
import com.badlogic.gdx.physics.bullet.collision.btDbvtBroadphase
import com.badlogic.gdx.physics.bullet.collision.btDefaultCollisionConfiguration
import com.badlogic.gdx.physics.bullet.collision.btManifoldPoint
import com.badlogic.gdx.physics.bullet.dynamics.btConstraintSolver
import com.badlogic.gdx.physics.bullet.dynamics.btDiscreteDynamicsWorld
import com.badlogic.gdx.physics.bullet.dynamics.btSequentialImpulseConstraintSolver

import java.util.Collections

import lab.mars.windr.agentSimArch.game.Global
import lab.mars.windr.agentSimArch.game.IVCSCommittee
import lab.mars.windr.simUtility.component.physics.BodyController
import lab.mars.windr.simUtility.component.physics.CollisionController
import lab.mars.windr.simUtility.component.physics.PhysicalController

class Physics(private val configuration: PhysicsConfiguration) : IVCSCommittee {
    private lateinit var collisionConfiguration: btCollisionConfiguration
    private lateinit var collisionDispatcher: btCollisionDispatcher
    private lateinit var broadphase: btDbvtBroadphase
    private lateinit var constraintSolver: btConstraintSolver
    private lateinit var dynamicsWorld: btDiscreteDynamicsWorld

    override fun record(allStateMapContainer: Map<String, Any>?) {
        // Bullet steps in fixed 1/60 s slices, at most five per call: a 0.05 s delta runs three
        // slices, while a 0.2 s delta is cut to five, so simulated time then falls behind the real
        // delta.
        dynamicsWorld.stepSimulation(Global.getDeltaTime(), 5/*substep=5*/, 1f / 60f)
    }

    override fun commit() {
    }

    /**
     * Only bodies registered before this call reach the world; later registrations are never
     * added.
     */
    override fun init() {
        collisionConfiguration = btDefaultCollisionConfiguration()
        collisionDispatcher = btCollisionDispatcher(collisionConfiguration)
        broadphase = btDbvtBroadphase()
        constraintSolver = btSequentialImpulseConstraintSolver()
        dynamicsWorld = btDiscreteDynamicsWorld(collisionDispatcher, broadphase, constraintSolver, collisionConfiguration)
        dynamicsWorld.gravity = configuration.gravity
        // the listener registers itself with Bullet on construction
        val listener = GlobalContactListener()
        // A body's position in the list becomes its user value, so Bullet's contact callbacks can
        // name it by integer: the first registered body is 0, the next 1. A body listed twice gets
        // the index of its first entry both times.
        for (bodyObject in bodyObjectList) {
            val idx = bodyObjectList.indexOf(bodyObject)
            bodyObjects[idx] = bodyObject
            bodyObject.body.userValue = idx
            // Physical objects are added as rigid bodies and take part in dynamics, while the rest
            // are added as plain collision objects. Both use the body's callback flag as their
            // group and its collision mask as their filter.
            if (bodyObject is PhysicalObject)
                dynamicsWorld.addRigidBody(bodyObject.body, bodyObject.collisionCallbackFlag.toInt(), bodyObject.collisionMask.toInt())
            else
                dynamicsWorld.addCollisionObject(bodyObject.body, bodyObject.collisionCallbackFlag.toInt(), bodyObject.collisionMask.toInt())
        }
    }

    companion object {
        /**
         * Maps each user value back to its body object and is filled only in init, so contact
         * callbacks depend on init having run.
         */
        private val bodyObjects = hashMapOf<Int, BodyObject<Any>>()
        // Controllers register from their own component threads, so the map is synchronized.
        private val physicsControllers = Collections.synchronizedMap(hashMapOf<BodyObject<btCollisionObject>, BodyController>())
        /**
         * Registration order fixes the user values assigned in init.
         */
        private val bodyObjectList = arrayListOf<BodyObject<btCollisionObject>>()
        //proxy to register
        fun registerCollisionController(`object`: CollisionObject, controller: CollisionController) {
            physicsControllers[`object`] = controller
        }

        fun registerPhysicalController(`object`: PhysicalObject, controller: PhysicalController) {
            physicsControllers[`object`] = controller
        }

        fun registerPhysicalObject(`object`: PhysicalObject) {
            bodyObjectList += `object`
        }

        fun registerCollisionObject(`object`: CollisionObject) {
            bodyObjectList += `object`
        }

        /**
         * Loads the Bullet native library, which every other Bullet call needs first.
         */
        fun ignite() {
            //constants must initialized later than this method invocation
            Bullet.init(false, false)
        }
    }

    class GlobalContactListener : ContactListener() {
        /**
         * For bodies 0 and 1 touching, body 0's controller gets an event naming body 1's id, and
         * body 1's controller gets one naming body 0's id. A body without a registered controller
         * gets no event.
         */
        override fun onContactStarted(userValue0: Int, userValue1: Int) {
            val obj0: BodyObject<Any>? = bodyObjects[userValue0]
            val obj1: BodyObject<Any>? = bodyObjects[userValue1]
            physicsControllers[obj0]?.collisionQueue?.add(Collision(obj1!!.id, CollisionStatus.Start, null, null))
            physicsControllers[obj1]?.collisionQueue?.add(Collision(obj0!!.id, CollisionStatus.Start, null, null))
        }

        override fun onContactProcessed(cp: btManifoldPoint?, userValue0: Int, userValue1: Int) {
            val obj0: BodyObject<Any>? = bodyObjects[userValue0]
            val obj1: BodyObject<Any>? = bodyObjects[userValue1]
            // Each callback makes new vectors, so queued events never share a position object.
            val obj0ContactPosition = Vector3()
            val obj1ContactPosition = Vector3()
            cp!!.getPositionWorldOnA(obj0ContactPosition)
            cp.getPositionWorldOnB(obj1ContactPosition)
            // Each side's event lists its own world contact point first and the other body's point
            // second.
            physicsControllers[obj0]?.collisionQueue?.add(Collision(obj1!!.id, CollisionStatus.Stay, obj0ContactPosition, obj1ContactPosition))
            physicsControllers[obj1]?.collisionQueue?.add(Collision(obj0!!.id, CollisionStatus.Stay, obj1ContactPosition, obj0ContactPosition))
        }

        override fun onContactEnded(userValue0: Int, userValue1: Int) {
            val obj0: BodyObject<Any>? = bodyObjects[userValue0]
            val obj1: BodyObject<Any>? = bodyObjects[userValue1]
            physicsControllers[obj0]?.collisionQueue?.add(Collision(obj1!!.id, CollisionStatus.End, null, null))
            physicsControllers[obj1]?.collisionQueue?.add(Collision(obj0!!.id, CollisionStatus.End, null, null))
        }
    }
}
