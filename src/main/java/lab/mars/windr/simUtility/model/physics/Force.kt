/*
 * Drive that pushes a rigid body with the stored force, applied at the center offset through
 * Bullet's applyForce.
 */
package lab.mars.windr.simUtility.model.physics

import com.badlogic.gdx.math.Vector3
import com.badlogic.gdx.physics.bullet.dynamics.btRigidBody
import lab.mars.windr.agentSimArch.agent.Agent

class Force(val force: Vector3, val center: Vector3) : IPhysicalDrive {
    override fun apply(bindAgent: Agent, value: btRigidBody) = value.applyForce(force, center)
}
