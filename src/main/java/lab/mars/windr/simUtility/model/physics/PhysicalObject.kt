/*
 * Creates a Bullet rigid body from mass, shape and local inertia, linked to a MotionState that
 * starts at the given pose. It then copies the contact callback flag and filter onto the body and
 * registers itself with Physics.
 */
package lab.mars.windr.simUtility.model.physics

import com.badlogic.gdx.math.Quaternion
import com.badlogic.gdx.math.Vector3
import com.badlogic.gdx.physics.bullet.collision.btCollisionShape
import com.badlogic.gdx.physics.bullet.dynamics.btRigidBody

class PhysicalObject(
        id: String,
        collisionCallbackFlag: Short,
        collisionFilterFlag: Short,
        collisionMask: Short,
        startPosition: Vector3,
        startDirection: Quaternion,
        initialMass: Float,
        initialShape: btCollisionShape,
        localInertia: Vector3
) : BodyObject<btRigidBody>(id, startPosition, startDirection, initialShape, collisionCallbackFlag, collisionFilterFlag, collisionMask) {
    val motionState = MotionState(startPosition, startDirection)

    override val body = btRigidBody.btRigidBodyConstructionInfo(initialMass, motionState, initialShape, localInertia).let { info ->
        // The body copies what it needs, so the native construction info is freed at once.
        btRigidBody(info).also { info.dispose() }
    }.also {
        it.contactCallbackFlag = collisionCallbackFlag.toInt()
        it.contactCallbackFilter = collisionFilterFlag.toInt()
    }

    init {
        // Kotlin runs initialisers in declaration order, so body is fully built and flagged before
        // Physics receives this object.
        Physics.registerPhysicalObject(this)
    }
}
