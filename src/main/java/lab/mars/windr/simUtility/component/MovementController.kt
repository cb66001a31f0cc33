/*
 * Base for components whose periodic work has a one-time setup step.
 */
package lab.mars.windr.simUtility.component

import lab.mars.windr.agentSimArch.agent.Agent
import lab.mars.windr.agentSimArch.component.Component
import lab.mars.windr.simUtility.utility.IStateApplier
import lab.mars.windr.simUtility.utility.IStateProvider

/**
 * Provider and applier are nullable and mutable, so subclasses must handle either being absent.
 */
abstract class MovementController protected constructor(id: String,
                                                        var transformProvider: IStateProvider<LocalTransform, Agent>?,
                                                        var transformApplier: IStateApplier< LocalTransform>?) : Component(id) {

    private var started: Boolean = false

    /**
     * The first call only runs start and returns, so refresh first runs on the second call. Every
     * call after that refreshes.
     */
    override fun run_once() {
        if (!started) {
            start()
            started = true
            return
        }

        refresh()
    }

    protected abstract fun start()

    protected abstract fun refresh()

}
