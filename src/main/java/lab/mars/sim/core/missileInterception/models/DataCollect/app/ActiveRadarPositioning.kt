package lab.mars.sim.core.missileInterception.models.DataCollect.app

import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.math.Vector3

import kotlin.math.cos
import kotlin.math.sin

import lab.mars.sim.core.missileInterception.agent.AgentStatics
import lab.mars.sim.core.missileInterception.script.ActiveRadarEvent
import lab.mars.sim.core.missileInterception.script.Config
import lab.mars.sim.core.missileInterception.script.CoordinationEvent
import lab.mars.sim.core.missileInterception.script.Frequency
import lab.mars.windr.agentSimArch.game.Global
import lab.mars.windr.agentSimArch.utility.Mathf

/**
 * Generates a 2D position vector from a center position, angle, and radius.
 *
 * @param centerPos The center position vector
 * @param theta The angle in radians
 * @param radius The radius from the center
 * @return A new Vector2 position
 */
private fun generateRandomPos2D(centerPos: Vector2, theta: Float, radius: Float): Vector2 {
    // Polar offset from the center: theta = π/2 with radius 1 gives an offset of (0, 1).
    val x = radius * cos(theta)
    val y = radius * sin(theta)
    // The result's y holds the world z, because the caller passes the carrier's x and z.
    return Vector2(centerPos.x + x, centerPos.y + y)
}

/**
 * Generates data for an active radar positioning operation based on a coordination event.
 *
 * @param event The coordination event containing details about the operation
 * @param dataTimeout The timeout duration for the data
 * @return An ActiveRadarPositioningData object with scan areas and frequencies
 */
fun generateActiveRadarPositioningData(
    event: CoordinationEvent,
    dataTimeout: ULong
): ActiveRadarPositioningData {
    val carrierAgent = Global.findAgent("Carrier1")

    // Get the carrier's current position
    val carrierPosition = carrierAgent.getState(
        AgentStatics.GenericAgentStateName.CurrentPosition
    ) as Vector3

    val scanAreas = mutableListOf<ScanArea>()

    // Throws if the lead has no current active radar event or if that event is not an
    // ActiveRadarEvent; every scan area reuses its frequency.
    val leadRadarEvent = Config.timeLine.currentActiveRadarEvents[event.lead]!!
    val leadRadarFrequency: Frequency = (leadRadarEvent as ActiveRadarEvent).frequency

    // One scan area every 5 time units of the event's time span
    for (time in event.time.from until event.time.until step 5) {
        // Generate random angle and distance
        val theta = Mathf.random(0f, 6.283186f)
        // The radius is in [0, 1], so each scan center lies at most one unit from the carrier.
        val rho = Mathf.random(0f, 1f)

        // Calculate random position around carrier
        val randomPos = generateRandomPos2D(
            Vector2(
                carrierPosition.x,
                carrierPosition.z
            ), theta, rho
        )

        // Create new ScanArea and add to list
        scanAreas.add(
            ScanArea(
                center = Vector3(randomPos.x, 0f, randomPos.y),
                frequencies = leadRadarFrequency,
                at = time.toULong()
            )
        )
    }

    // From 0 until 12 gives scan areas at 0, 5 and 10; an empty time span gives no scan areas.
    return ActiveRadarPositioningData(
        coordIdx = event.idx,
        leadIdx = event.lead,
        followerIdx = event.followers,
        timeout = dataTimeout,
        scanAreas = scanAreas
    )
}
