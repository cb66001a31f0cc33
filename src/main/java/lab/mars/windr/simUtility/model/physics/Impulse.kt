/*
 * Drive that gives a rigid body a sudden change of momentum: the stored impulse is applied at the
 * center offset.
 */
package lab.mars.windr.simUtility.model.physics

import com.badlogic.gdx.math.Vector3
import com.badlogic.gdx.physics.bullet.dynamics.btRigidBody
import lab.mars.windr.agentSimArch.agent.Agent

class Impulse(val impulse: Vector3, val center: Vector3) : IPhysicalDrive {
    override fun apply(bindAgent: Agent, value: btRigidBody) = value.applyImpulse(impulse, center)
}
