/*
 * Bullet motion state that keeps the body's pose in its own Matrix4. Bullet reads the start pose
 * through getWorldTransform and writes each simulated pose back through setWorldTransform.
 */
package lab.mars.windr.simUtility.model.physics

import com.badlogic.gdx.math.Matrix4
import com.badlogic.gdx.math.Quaternion
import com.badlogic.gdx.math.Vector3
import com.badlogic.gdx.physics.bullet.linearmath.btMotionState

class MotionState(position: Vector3, rotation: Quaternion) : btMotionState() {
    val transform: Matrix4 = Matrix4()

    init {
        transform.set(position, rotation)
    }

    override fun getWorldTransform(worldTrans: Matrix4?) {
        worldTrans!!.set(transform)
    }

    override fun setWorldTransform(worldTrans: Matrix4?) {
        transform.set(worldTrans)
    }
}
