/*
 * Names used to tag each simulation agent's state objects by kind.
 */
package lab.mars.windr.simUtility.agent

enum class SimUtilityAgentStateName {
    Radar, RadarCollisionAgent, RadarEffectiveArea,
    PhysicalObject, CollisionObject, PhysicalDrivers,LocalTransform
}
