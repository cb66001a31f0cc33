package lab.mars.windr.simUtility.model.physics

import com.badlogic.gdx.math.Vector3

/**
 * 一次碰撞的记录：被碰撞对象的[collidedObjId]、碰撞状态以及双方的接触点
 */

class Collision(
     val collidedObjId: String,
     val status: CollisionStatus,
     val selfContactPosition: Vector3?,
     val colliderContactPosition: Vector3?
)
