package lab.mars.sim.core.missileInterception.script

object Config {
    val timeLine = TimeLine()
}

class TimeLine {
    /**
     * A lead's index to the active radar event it is in now.
     */
    val currentActiveRadarEvents = HashMap<Int, ActiveRadarEvent>()
}
