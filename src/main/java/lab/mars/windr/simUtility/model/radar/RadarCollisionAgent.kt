/*
 * Defines an agent type built from an id, a position, a rotation, a collision listener and a
 * local-transform provider. Only the id is passed on to the Agent base class.
 */
package lab.mars.windr.simUtility.model.radar

import com.badlogic.gdx.math.Quaternion
import com.badlogic.gdx.math.Vector3

import lab.mars.windr.agentSimArch.agent.Agent
import lab.mars.windr.simUtility.component.LocalTransform
import lab.mars.windr.simUtility.component.physics.CollisionListener
import lab.mars.windr.simUtility.utility.IStateProvider

class RadarCollisionAgent(id: String, position: Vector3, direction: Quaternion, radarCollisionListener: CollisionListener,
                          localTransformProvider: IStateProvider<LocalTransform, Agent>) : Agent(id) {
}
