/*
 * Common base for simulated bodies: it stores the id, starting pose, shape and collision flag
 * values, and each subclass builds its native body in body.
 */
package lab.mars.windr.simUtility.model.physics

import com.badlogic.gdx.math.Quaternion
import com.badlogic.gdx.math.Vector3
import com.badlogic.gdx.physics.bullet.collision.btCollisionShape

abstract class BodyObject<out T>(
        val id: String,
        val startPosition: Vector3,
        val startDirection: Quaternion,
        val collisionShape: btCollisionShape,
        val collisionCallbackFlag: Short,
        val collisionFilterFlag: Short,
        val collisionMask: Short
) {
    abstract val body: T

    companion object {
        const val NONE: Short = 0
        const val GROUND_FLAG: Short = 256
        const val OBJECT_FLAG: Short = 512
        /**
         * As a Short, -1 has every bit set, so it matches any flag.
         */
        const val ALL_FLAG: Short = -1
    }
}
