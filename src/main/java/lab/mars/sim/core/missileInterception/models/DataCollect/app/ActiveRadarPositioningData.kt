package lab.mars.sim.core.missileInterception.models.DataCollect.app

import com.badlogic.gdx.math.Vector3

import lab.mars.sim.core.missileInterception.models.DataSender.writeFloat
import lab.mars.sim.core.missileInterception.models.DataSender.writeInt
import lab.mars.sim.core.missileInterception.models.DataSender.writeLong
import lab.mars.sim.core.missileInterception.script.CoordinationType
import lab.mars.sim.core.missileInterception.script.Frequency

/**
 * An area to scan at time [at], on the given frequency.
 */
class ScanArea(
    val center: Vector3,
    val frequencies: Frequency,
    val at: ULong
)

/**
 * Data structure for active radar positioning operations.
 */
class ActiveRadarPositioningData(
    val coordIdx: Int,
    val leadIdx: Int,
    val followerIdx: Array<Int>,
    val timeout: ULong,
    val scanAreas: List<ScanArea>
) : AppData {

    /**
     * DismissData's layout, then the timeout, the scan area count, and for each area its center,
     * frequency and time.
     */
    override fun toByteArray(): ByteArray {
        val buffer = beginWriter(CoordinationType.ActiveRadarPositioning)

        buffer.writeInt(coordIdx, leadIdx)

        buffer.writeInt(followerIdx.size)
        buffer.writeInt(followerIdx)

        buffer.writeLong(timeout.toLong())
        buffer.writeInt(scanAreas.size)
        for (area in scanAreas) {
            buffer.writeFloat(area.center.x, area.center.y, area.center.z)
            buffer.writeFloat(area.frequencies.value)
            buffer.writeLong(area.at.toLong())
        }

        return buffer.toByteArray()
    }
}
