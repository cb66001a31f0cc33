/*
 * Wraps radar data in State objects tagged by SimUtilityAgentStateName. It also builds the radar's
 * sensing volume as a collision object that detects contacts without pushing bodies. The
 * effective-area state starts empty and is only filled in later.
 */
package lab.mars.windr.simUtility.agent.radar

import com.badlogic.gdx.math.Quaternion
import com.badlogic.gdx.math.Vector3
import com.badlogic.gdx.physics.bullet.collision.btCollisionObject
import com.badlogic.gdx.physics.bullet.collision.btConvexHullShape

import lab.mars.windr.agentSimArch.state.State
import lab.mars.windr.simUtility.agent.SimUtilityAgentStateName
import lab.mars.windr.simUtility.model.physics.BodyObject
import lab.mars.windr.simUtility.model.physics.CollisionObject
import lab.mars.windr.simUtility.model.radar.Radar
import lab.mars.windr.simUtility.model.radar.RadarEffectiveArea

object RadarStateFactory {

    /**
     * The on flag is the second parameter here but is passed last to Radar.
     */
    fun newRadar(pt: Int, on: Boolean, lambda: Int, theta0_5: Float, calculateMainLobeOnly: Boolean) = State(SimUtilityAgentStateName.Radar, Radar(
            pt,
            lambda,
            theta0_5,
            calculateMainLobeOnly,
            on
    ))

    fun newRadar(radar: Radar) = State(SimUtilityAgentStateName.Radar, radar)

    /**
     * Null until something stores a computed area.
     */
    fun newRadarEffectiveArea() = State<RadarEffectiveArea?>(SimUtilityAgentStateName.RadarEffectiveArea, null)

    /**
     * Starts from an empty convex hull with no points. The callback flag is always
     * BodyObject.OBJECT_FLAG rather than a parameter. The state is tagged CollisionObject, the
     * same name newCollisionObject uses.
     */
    fun newRadarCollision(id: String,
                          startPosition: Vector3,
                          startDirection: Quaternion,
                          collisionFilterFlag: Short,
                          collisionMask: Short) = State(SimUtilityAgentStateName.CollisionObject, CollisionObject(
            id,
            btConvexHullShape(),
            startPosition,
            startDirection,
            BodyObject.OBJECT_FLAG,
            collisionFilterFlag,
            collisionMask
    ).apply {
        // The effective area senses what enters it and pushes nothing out.
        body.collisionFlags = body.collisionFlags or btCollisionObject.CollisionFlags.CF_NO_CONTACT_RESPONSE
    })
}
