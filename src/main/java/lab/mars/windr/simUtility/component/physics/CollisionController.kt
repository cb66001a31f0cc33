/*
 * Keeps a collision-only body in step with its agent's pose and passes queued collision events to
 * a listener. start binds the listener to the agent, reads the collision object and transform, and
 * registers with Physics. start must run before refresh, because refresh relies on bindAgent
 * having been handed to the listener. Each refresh reads both values again, copies the agent's
 * world position and rotation into the body's world transform, then drains the collision queue
 * with one listener call per event, in arrival order.
 */
package lab.mars.windr.simUtility.component.physics

import com.badlogic.gdx.math.Matrix4

import lab.mars.windr.agentSimArch.agent.Agent
import lab.mars.windr.simUtility.agent.SimUtilityAgentStateName
import lab.mars.windr.simUtility.component.LocalTransform
import lab.mars.windr.simUtility.model.physics.CollisionObject
import lab.mars.windr.simUtility.model.physics.CollisionStatus
import lab.mars.windr.simUtility.model.physics.Physics
import lab.mars.windr.simUtility.utility.IStateProvider

/**
 * @annotation  刚体碰撞的管理类
 * @constructor 碰撞管理类，提供碰撞事件的管理
 *
 * @param id                刚体ID
 * @param transformProvider 位置获取器
 * @param collisionListener 碰撞监听器（碰撞事件交由它处理）
 */
open class CollisionController(
        id: String,
        private val collisionListener: CollisionListener,
        transformProvider: IStateProvider<LocalTransform, Agent>
) :
        BodyController(id, null, null) {
    /**
     * 基础碰撞物
     */
    protected lateinit var collisionObject: CollisionObject

    /**
     * 当前刚体的位置
     */
    protected lateinit var localTransform: LocalTransform

    init {
        // The superclass gets null for both and the provider is assigned afterwards, so this class
        // leaves the applier null and only reads the agent's pose.
        this.transformProvider = transformProvider
    }

    /**
     * 信息的获取
     */
    private fun fetchInfo() {
        collisionObject = bindAgent.getState(SimUtilityAgentStateName.CollisionObject) as CollisionObject
        localTransform = transformProvider!!.provide(this.bindAgent)
    }

    override fun start() {
        collisionListener.bindAgent = this.bindAgent
        this.fetchInfo()
        Physics.registerCollisionController(this.collisionObject, this)
    }

    /**
     * 获得模型的位置坐标，调整碰撞范围，再处理碰撞队列中的碰撞事件
     */
    override fun refresh() {
        this.fetchInfo()

        val matrix = Matrix4()
        // The matrix is built from translation and rotation only, so the body's transform carries
        // no scale.
        matrix.set(localTransform.worldPosition, localTransform.worldRotation)
        collisionObject.body.worldTransform = matrix

        //管理碰撞事件的类
        while (collisionQueue.isNotEmpty()) {
            // A Stay event must carry both contact positions or the !! below throws; a status
            // matching none of the three branches is dropped.
            val collision = collisionQueue.remove()
            when {
                collision.status == CollisionStatus.Start ->
                    collisionListener.onCollisionStart(collision.collidedObjId)
                collision.status == CollisionStatus.Stay ->
                    collisionListener.onCollisionStay(collision.collidedObjId,
                            collision.selfContactPosition!!,
                            collision.colliderContactPosition!!)
                collision.status == CollisionStatus.End ->
                    collisionListener.onCollisionEnd(collision.collidedObjId)
            }
        }
    }
}
