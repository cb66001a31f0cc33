/*
 * Config holds a single TimeLine, created when the object is first used, whose map links each lead
 * to its current radar event.
 */
package lab.mars.sim.core.missileInterception.script

object Config {
    val timeLine = TimeLine()
}

class TimeLine {
    /**
     * A lead's index to the active radar event it is in now; a reader casts it to
     * ActiveRadarEvent.
     */
    val currentActiveRadarEvents = HashMap<Int, Any>()
}
