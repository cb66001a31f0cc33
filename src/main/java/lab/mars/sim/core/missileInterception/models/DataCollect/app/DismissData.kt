package lab.mars.sim.core.missileInterception.models.DataCollect.app

import lab.mars.sim.core.missileInterception.models.DataSender.writeInt
import lab.mars.sim.core.missileInterception.script.CoordinationType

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
