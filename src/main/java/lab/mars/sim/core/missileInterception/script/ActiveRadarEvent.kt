/*
 * Defines the radar event together with Frequency, an empty class used as the event's type.
 */
package lab.mars.sim.core.missileInterception.script

/**
 * A radar switched on at one frequency.
 */
class ActiveRadarEvent(val frequency: Frequency)

class Frequency
