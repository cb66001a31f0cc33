/*
 * Ties an agent to a Bullet rigid body: the body sets the agent's pose, and queued drives act on
 * the body. start binds the listener, reads the physical object and drive queue from agent state,
 * registers with Physics and applies and removes every pending drive. Each refresh reads that
 * state again, drains collision events to the listener, and copies the motion state's rotation and
 * translation into a new LocalTransform for the applier. It then wakes the body and applies any
 * drives queued since. The pose is read before the drives act, so their effect shows in the agent
 * only on a later refresh.
 */
package lab.mars.windr.simUtility.component.physics

import com.badlogic.gdx.math.Quaternion
import com.badlogic.gdx.math.Vector3
import com.badlogic.gdx.physics.bullet.dynamics.btRigidBody

import java.util.concurrent.LinkedBlockingQueue

import lab.mars.windr.agentSimArch.agent.Agent
import lab.mars.windr.simUtility.agent.SimUtilityAgentStateName
import lab.mars.windr.simUtility.component.LocalTransform
import lab.mars.windr.simUtility.model.physics.CollisionStatus
import lab.mars.windr.simUtility.model.physics.IPhysicalDrive
import lab.mars.windr.simUtility.model.physics.MotionState
import lab.mars.windr.simUtility.model.physics.PhysicalObject
import lab.mars.windr.simUtility.model.physics.Physics
import lab.mars.windr.simUtility.utility.IStateApplier

/**
 * @annotation  刚体的控制类
 *
 * @param [transformApplier] 刚体位置应用器，不传入时使用默认应用器
 *
 * @see motionState 刚体的运动状态，其中保存刚体的Transform
 *
 * @see drivers     待应用的模型驱动集
 */
class PhysicalController(val id: String,
                         private val collisionListener: CollisionListener
) :
        BodyController(id, null, null) {

    /**
     * 刚体对象
     */
    private lateinit var rigidBody: btRigidBody

    /**
     * 当前刚体的运动状态
     */
    private lateinit var motionState: MotionState

    /**
     * 当前待应用的驱动
     */
    private lateinit var drivers: LinkedBlockingQueue<IPhysicalDrive>

    /**
     * 基础物理对象
     */
    private lateinit var physicalObject: PhysicalObject

    /**
     * This runs before the secondary constructor's body, so an applier passed there replaces this
     * default, which writes the pose into the agent's LocalTransform state.
     */
    init {
        //默认的Transform应用器
        this.transformApplier = object : IStateApplier<LocalTransform> {
            override fun apply(bindAgent: Agent, state: LocalTransform) {
                bindAgent.setState(SimUtilityAgentStateName.LocalTransform, state)
            }
        }
    }

    constructor(id: String,
                collisionListener: CollisionListener,
                transformApplier: IStateApplier<LocalTransform>
    ) : this(id, collisionListener) {
        //用户传入Transform应用器
        this.transformApplier = transformApplier
    }

    /**
     * 信息的获取
     */
    private fun fetchInfo() {
        this.physicalObject = getState(SimUtilityAgentStateName.PhysicalObject) as PhysicalObject
        this.rigidBody = this.physicalObject.body
        this.motionState = this.physicalObject.motionState
        // The generic cast is unchecked, so a queue holding other element types only fails when
        // one of its elements is used as a drive.
        this.drivers = getState(SimUtilityAgentStateName.PhysicalDrivers) as LinkedBlockingQueue<IPhysicalDrive>
    }

    /**
     * 初始化时，将其加入到物理引擎中
     */
    override fun start() {
        collisionListener.bindAgent = bindAgent
        this.fetchInfo()
        Physics.registerPhysicalController(physicalObject, this)
        //按照驱动组的预设初始化参数
        while (drivers.isNotEmpty())
            // Drives run in queue order and are removed as they run, so each one is applied once.
            drivers.remove().apply(bindAgent, rigidBody)
    }

    /**
     * 处理碰撞事件，把运动状态中的位置交给transform应用器，再应用驱动
     */
    override fun refresh() {
        this.fetchInfo()

        //管理碰撞事件的类
        while (collisionQueue.isNotEmpty()) {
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

        //应用transform应用器
        val localTransform = LocalTransform(
                worldRotation = Quaternion(),
                worldPosition = Vector3()
        )
        motionState.transform.getRotation(localTransform.worldRotation)
        motionState.transform.getTranslation(localTransform.worldPosition)
        // A fresh LocalTransform is built on every refresh, so an applier that keeps the object is
        // not changed by later poses.
        transformApplier!!.apply(bindAgent, localTransform)

        //应用驱动
        // A drive wakes the body if Bullet has put it to sleep.
        if (drivers.isNotEmpty())
            rigidBody.activate()
        // The loop runs until the queue is empty, so drives added while it runs are also applied
        // in this refresh.
        while (drivers.isNotEmpty())
            drivers.remove().apply(bindAgent, rigidBody)
    }
}
