/*
 * Holds one radar's parameters as a serializable object. Every field can be read and written
 * freely except the main-lobe flag, which changes only through its setter method.
 */
package lab.mars.windr.simUtility.model.radar

import java.io.Serializable

@SuppressWarnings("serial")
class Radar(pt: Int, lambda: Int, theta0_5: Float, calculateMainLobeOnly: Boolean, on: Boolean) : Serializable {
    var pt: Int = pt
    var isOn: Boolean = on
    var lambda: Int = lambda
    var theta0_5: Float = theta0_5
    var isMainLobeOnly: Boolean = calculateMainLobeOnly
        private set

    fun setCalculateMainLobeOnly(_calculateMainLobeOnly: Boolean) {
        isMainLobeOnly = _calculateMainLobeOnly
    }

    companion object {
        /**
         * The fixed version ID lets previously serialized radars still deserialize, as long as the
         * fields stay compatible.
         */
        private const val serialVersionUID = 5435465203453266287L
    }
}
