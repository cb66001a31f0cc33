package lab.mars.sim.core.missileInterception.models.DataCollect.app

import lab.mars.sim.core.missileInterception.models.DataSender.writeInt
import lab.mars.sim.core.missileInterception.script.CoordinationEvent
import lab.mars.sim.core.missileInterception.script.CoordinationType
import lab.mars.windr.agentSimArch.agent.Agent

/**
 * Data structure for dismiss coordination operations.
 *
 * @property coordIdx The coordination index
 * @property leadIdx The lead coordinator index
 * @property followerIdx Array of follower coordinator indices
 */
class DismissData(
    val coordIdx: Int,
    val leadIdx: Int,
    val followerIdx: Array<Int>
) : AppData {

    /**
     * Converts the dismiss data to a byte array for transmission.
     *
     * @return The serialized dismiss data
     */
    override fun toByteArray(): ByteArray {
        // Write order sets the byte layout: coordIdx, leadIdx, follower count, then follower
        // indices; a reader must use the same order.
        val buffer = beginWriter(CoordinationType.Dismiss)

        // Write coordination and lead indices
        buffer.writeInt(coordIdx, leadIdx)

        // Write followers count and indices
        buffer.writeInt(followerIdx.size)
        // With no followers, only the count 0 is written.
        buffer.writeInt(followerIdx)

        return buffer.toByteArray()
    }
}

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
