/*
 * Wraps physics-related agent data in State objects, each tagged with its matching
 * SimUtilityAgentStateName. Rigid bodies get their inertia from Bullet before construction.
 * Collision-only objects carry no mass. Drives go into a blocking queue, and transforms are
 * wrapped as they are.
 */
package lab.mars.windr.simUtility.agent.physics

import com.badlogic.gdx.math.Quaternion
import com.badlogic.gdx.math.Vector3
import com.badlogic.gdx.physics.bullet.collision.btCollisionShape

import java.util.concurrent.LinkedBlockingQueue

import lab.mars.windr.agentSimArch.state.State
import lab.mars.windr.simUtility.agent.SimUtilityAgentStateName
import lab.mars.windr.simUtility.component.LocalTransform
import lab.mars.windr.simUtility.model.physics.CollisionObject
import lab.mars.windr.simUtility.model.physics.IPhysicalDrive
import lab.mars.windr.simUtility.model.physics.PhysicalObject

object PhysicsUtilityFactory {

    /**
     * The three Short values are passed through unchanged; mass and shape together fix the inertia
     * computed below.
     */
    fun newPhysicalObject(id: String,
                          collisionCallbackFlag: Short,
                          collisionFilterFlag: Short,
                          collisionMask: Short,
                          initialMass: Float,
                          initialShape: btCollisionShape,
                          initialPosition: Vector3,
                          initialRotation: Quaternion): State<PhysicalObject> {

        // Output vector: Bullet writes into it rather than returning a value.
        val localInertia = Vector3()
        // The inertia depends on both shape and mass, so the shape must already be sized as
        // intended when this runs.
        initialShape.calculateLocalInertia(initialMass, localInertia)

        // PhysicalObject takes position and rotation before mass and shape, which differs from
        // this method's parameter order.
        return State(SimUtilityAgentStateName.PhysicalObject, PhysicalObject(
                id,
                collisionCallbackFlag,
                collisionFilterFlag,
                collisionMask,
                initialPosition,
                initialRotation,
                initialMass,
                initialShape,
                localInertia
        ))
    }

    /**
     * Unlike newPhysicalObject, no mass or inertia is computed; the shape and pose go straight to
     * CollisionObject.
     */
    fun newCollisionObject(id: String,
                           collisionShape: btCollisionShape,
                           startPosition: Vector3,
                           startDirection: Quaternion,
                           collisionCallbackFlag: Short,
                           collisionFilterFlag: Short,
                           collisionMask: Short) = State(SimUtilityAgentStateName.CollisionObject, CollisionObject(
            id,
            collisionShape,
            startPosition,
            startDirection,
            collisionCallbackFlag,
            collisionFilterFlag,
            collisionMask
    ))

    /**
     * Unbounded and thread-safe, so drives can be offered from one thread while another drains
     * them.
     */
    fun newPhysicalDriverQueue() = State(SimUtilityAgentStateName.PhysicalDrivers, LinkedBlockingQueue<IPhysicalDrive>())

    /**
     * Keeps the caller's Vector3 untouched, because LocalTransform copies the position; the
     * rotation is kept by reference.
     */
    fun newLocalTransform(initialPosition: Vector3, initialRotation: Quaternion) = State(SimUtilityAgentStateName.LocalTransform, LocalTransform(initialPosition, initialRotation))
}
