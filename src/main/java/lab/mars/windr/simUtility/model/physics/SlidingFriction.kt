/*
 * Sets a rigid body's sliding friction coefficient to a fixed factor; the agent is unused.
 */
package lab.mars.windr.simUtility.model.physics

import com.badlogic.gdx.physics.bullet.dynamics.btRigidBody

import lab.mars.windr.agentSimArch.agent.Agent

class SlidingFriction(val frictionFactor: Float) : IPhysicalDrive {
    override fun apply(bindAgent: Agent, value: btRigidBody) {
        value.friction = frictionFactor
    }
}
