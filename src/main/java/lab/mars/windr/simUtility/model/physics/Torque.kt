/*
 * Adds a fixed torque to a rigid body's accumulated torque, which acts over the next simulation
 * step.
 */
package lab.mars.windr.simUtility.model.physics

import com.badlogic.gdx.math.Vector3
import com.badlogic.gdx.physics.bullet.dynamics.btRigidBody

import lab.mars.windr.agentSimArch.agent.Agent

class Torque(val torque : Vector3) : IPhysicalDrive {
    override fun apply(bindAgent: Agent, value: btRigidBody) {
        value.applyTorque(torque)
    }
}
