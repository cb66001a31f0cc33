/*
 * Holds an agent's world position and rotation, changeable only within this module.
 */
package lab.mars.windr.simUtility.component

import com.badlogic.gdx.math.Quaternion
import com.badlogic.gdx.math.Vector3

class LocalTransform(worldPosition: Vector3, worldRotation: Quaternion) {
    /**
     * Copied, so later changes to the caller's vector do not move it.
     */
    var worldPosition: Vector3 = worldPosition.cpy()
        internal set
    var worldRotation: Quaternion = worldRotation
        internal set

    override fun toString() = "{$worldPosition , $worldRotation}"

}
