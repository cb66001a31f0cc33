/*
 * Drive that resets a rigid body's mass. It first recomputes local inertia from the body's own
 * collision shape, so mass and inertia stay consistent.
 */
package lab.mars.windr.simUtility.model.physics

import com.badlogic.gdx.math.Vector3
import com.badlogic.gdx.physics.bullet.dynamics.btRigidBody
import lab.mars.windr.agentSimArch.agent.Agent

class Mass(val mass: Float) : IPhysicalDrive {
    override fun apply(bindAgent: Agent, value: btRigidBody) {
        val shape = value.collisionShape
        val inertia = Vector3()
        shape.calculateLocalInertia(mass, inertia)
        value.setMassProps(mass, inertia)
    }
}
