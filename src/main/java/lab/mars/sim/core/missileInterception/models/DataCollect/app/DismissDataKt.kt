@file:JvmName("DismissDataKt")

package lab.mars.sim.core.missileInterception.models.DataCollect.app

import lab.mars.sim.core.missileInterception.script.CoordinationEvent
import lab.mars.windr.agentSimArch.agent.Agent

/**
 * Generates dismiss data from a coordination event.
 *
 * @param agents The map of agents involved in the coordination
 * @param event The coordination event containing dismissal details
 * @return A DismissData object with coordination information
 */
fun generateDismissData(
    agents: HashMap<Int, Agent>,
    event: CoordinationEvent
): DismissData {
    // The event's follower array is passed by reference, so changes to it before serialization
    // show up in the bytes.
    return DismissData(
        coordIdx = event.idx,
        leadIdx = event.lead,
        followerIdx = event.followers
    )
}
