package lab.mars.sim.core.missileInterception.models.DataCollect.app

import java.io.ByteArrayOutputStream

import lab.mars.sim.core.missileInterception.models.DataSender.writeInt
import lab.mars.sim.core.missileInterception.script.CoordinationType

/**
 * Interface for application data that can be converted to a byte array.
 */
interface AppData {
    /**
     * Converts the data to a byte array for transmission.
     */
    fun toByteArray(): ByteArray
}

/**
 * Starts the bytes of a coordination's data with a header naming its type.
 */
fun beginWriter(type: CoordinationType): ByteArrayOutputStream {
    val buffer = ByteArrayOutputStream()
    buffer.writeInt(type.ordinal)
    return buffer
}
