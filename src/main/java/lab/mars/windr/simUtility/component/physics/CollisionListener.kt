/*
 * Sets out the callbacks for collision events. The controllers set bindAgent in start, then call
 * these hooks from refresh with the other object's id and, for Stay, both contact points.
 */
package lab.mars.windr.simUtility.component.physics

import com.badlogic.gdx.math.Vector3

import lab.mars.windr.agentSimArch.agent.Agent

/**
 * @annotation  物理对象的监听器
 *
 * @see bindAgent   当前管理的Agent
 *
 * @see CollisionController  使用此碰撞类
 */
abstract class CollisionListener {
    /**
     * 当前管理的Agent
     */
    lateinit var bindAgent: Agent

    abstract fun onCollisionStart(collidedObjId: String)

    abstract fun onCollisionStay(collidedObjId: String, selfContactPoint: Vector3, collidedObjContactPoint: Vector3)

    abstract fun onCollisionEnd(collidedObjId: String)
}
