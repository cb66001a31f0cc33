/*
 * Applies a fixed angular impulse that changes the body's angular velocity immediately instead of
 * over a step.
 */
package lab.mars.windr.simUtility.model.physics

import com.badlogic.gdx.math.Vector3
import com.badlogic.gdx.physics.bullet.dynamics.btRigidBody

import lab.mars.windr.agentSimArch.agent.Agent

class TorqueImpulse(val torque : Vector3) : IPhysicalDrive {
    override fun apply(bindAgent: Agent, value: btRigidBody) {
        value.applyTorqueImpulse(torque)
    }
}
