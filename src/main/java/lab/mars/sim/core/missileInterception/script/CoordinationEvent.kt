package lab.mars.sim.core.missileInterception.script

/**
 * A coordination between a lead and its followers over a span of time.
 */
class CoordinationEvent(
    val idx: Int,
    val lead: Int,
    val followers: Array<Int>,
    val time: EventTime
)

/**
 * The span [from, until) of an event.
 */
class EventTime(val from: Int, val until: Int)
