/*
 * Names the generic agent states as enum constants; CurrentPosition is the only one.
 */
package lab.mars.sim.core.missileInterception.agent

object AgentStatics {
    enum class GenericAgentStateName {
        CurrentPosition
    }
}
