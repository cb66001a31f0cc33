/*
 * Builds libGDX quaternions from components, Euler angles or an axis and angle, and rotates
 * vectors by chaining quaternion products, all returning new objects.
 */
package lab.mars.windr.agentSimArch.utility

import com.badlogic.gdx.math.Quaternion
import com.badlogic.gdx.math.Vector3

object QuaternionFactory {

    fun newQuaternion(x: Float, y: Float, z: Float, w: Float) = Quaternion().apply {
        set(x, y, z, w)
    }

    /**
     * libGDX takes these Euler angles in degrees, applied as yaw, then pitch, then roll.
     */
    fun newQuaternion(yaw: Float, pitch: Float, roll: Float) = Quaternion().apply {
        setEulerAngles(yaw, pitch, roll)
    }

    fun newQuaternion(axis: Vector3, angle: Float) = Quaternion().apply {
        set(axis, angle)
    }


    fun mulLeft(left: Quaternion, other: Quaternion): Quaternion = TODO()

    /**
     * Always a new quaternion, so transform can mutate the result without touching origin.
     */
    fun conjugate(origin: Quaternion): Quaternion = Quaternion().apply { set(-origin.x, -origin.y, -origin.z, origin.w) }

    // Rotates v by q as q * v * conjugate(q).
    fun transform(v: Vector3, q: Quaternion): Vector3 = conjugate(q).mulLeft(QuaternionFactory.newQuaternion(v.x, v.y, v.z, 0f)).mulLeft(q).run {
        VectorFactory.newVector3(x, y, z)
    }
}
