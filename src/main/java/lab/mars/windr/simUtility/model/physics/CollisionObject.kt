/*
 * Builds a Bullet collision object from the shared BodyObject settings. The shape is attached, the
 * custom material callback is enabled, the contact callback filter and flag are copied from the
 * constructor values, and the start position and rotation become the world transform.
 */
package lab.mars.windr.simUtility.model.physics

import com.badlogic.gdx.math.Matrix4
import com.badlogic.gdx.math.Quaternion
import com.badlogic.gdx.math.Vector3
import com.badlogic.gdx.physics.bullet.collision.btCollisionObject
import com.badlogic.gdx.physics.bullet.collision.btCollisionShape

class CollisionObject(id: String, collisionShape: btCollisionShape, startPosition: Vector3, startDirection: Quaternion, collisionCallbackFlag: Short, collisionFilterFlag: Short, collisionMask: Short) : BodyObject<btCollisionObject>(id, startPosition, startDirection, collisionShape, collisionCallbackFlag, collisionFilterFlag, collisionMask) {
    override val body = btCollisionObject()

    init {
        body.collisionShape = collisionShape
        // The or keeps any flags the object already has and adds the custom material callback bit.
        body.collisionFlags = body.collisionFlags or btCollisionObject.CollisionFlags.CF_CUSTOM_MATERIAL_CALLBACK

        /*
        碰撞过滤标志
        这代表这个body可以和具备哪些标志的body碰撞

        示例：
        body.collisionFilterFlag = BodyObject.ALL_FLAG
        → 标志为-1，申明可以与任何body碰撞

        body.collisionFilterFlag = BodyObject.OBJECT_FLAG
        → 标志为512，申明只能与标志为OBJECT的实体碰撞
         */
        body.contactCallbackFilter = collisionFilterFlag.toInt()


        /*
        碰撞回叫标志
        这代表碰撞时会调用哪些实体的body

        示例：
        body.collisionCallbackFlag = BodyObject.NONE
        → 碰撞时不会调用本实体的body

        body.collisionCallbackFlag = BodyObject.OBJECT_FLAG
        → 碰撞时会调用本实体的body
         */
        body.contactCallbackFlag = collisionCallbackFlag.toInt()


        // 初始位置和旋转信息
        val transform = Matrix4()
        transform.set(startPosition, startDirection)
        body.worldTransform = transform
        // Registration runs last, so Physics receives an object whose shape, flags and transform
        // are already set.
        Physics.registerCollisionObject(this)
    }
}
