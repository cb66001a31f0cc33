package lab.mars.sim.core.missileInterception.models.DataCollect.app

import com.badlogic.gdx.math.Vector3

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
)
