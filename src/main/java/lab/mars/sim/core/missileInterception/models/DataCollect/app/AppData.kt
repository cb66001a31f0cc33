package lab.mars.sim.core.missileInterception.models.DataCollect.app

/**
 * Interface for application data that can be converted to a byte array.
 */
interface AppData {
    /**
     * Converts the data to a byte array for transmission.
     */
    fun toByteArray(): ByteArray
}
