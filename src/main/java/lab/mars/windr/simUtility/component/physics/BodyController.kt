/*
 * Gives movement controllers a queue of pending collision events; the two physics subclasses here
 * empty it once per refresh and hand each event to their listener.
 */
package lab.mars.windr.simUtility.component.physics

import java.util.concurrent.LinkedBlockingQueue

import lab.mars.windr.agentSimArch.agent.Agent
import lab.mars.windr.simUtility.component.LocalTransform
import lab.mars.windr.simUtility.component.MovementController
import lab.mars.windr.simUtility.model.physics.Collision
import lab.mars.windr.simUtility.utility.IStateApplier
import lab.mars.windr.simUtility.utility.IStateProvider

/**
 * 带碰撞队列的控制器，碰撞的管理交由子类处理
 */
abstract class BodyController(id: String, transformProvider: IStateProvider<LocalTransform, Agent>?, transformApplier: IStateApplier<LocalTransform>?) :
    MovementController(id, transformProvider, transformApplier) {

    /**
     * The queue has no size limit and can be added to from any thread, so events build up until
     * the owning subclass drains them.
     */
    val collisionQueue: LinkedBlockingQueue<Collision> = LinkedBlockingQueue()
}
