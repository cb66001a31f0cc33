/*
 * Base for units of behaviour attached to an agent. The sim core runs update on the component's
 * own single-thread executor, and update calls the subclass's run_once only while the component is
 * Running. pause and resume switch that state and call the paused and willResume hooks. State
 * reads and writes go through the bound agent.
 */
package lab.mars.windr.agentSimArch.component;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import lab.mars.sim.core.annotation.executor;
import lab.mars.sim.core.annotation.function;
import lab.mars.sim.core.object;
import lab.mars.sim.core.util.string_id;
import lab.mars.windr.agentSimArch.agent.Agent;

public abstract class Component extends object {
    /**
     * Starts null and must be set before getState or setState is called. Both delegate to this
     * agent and pass it as their first argument.
     */
    protected Agent bindAgent = null;

    private static final String ComponentExecutorName = "_internalExecutor";

    private static final int ComponentUpdateFunctionID = 0;

    protected Component(String id) {
        super(new string_id(id));
        this._id = id;
        _internalExecutor = Executors.newSingleThreadExecutor();
    }


    private String _id;
    public final String getID() {
        return _id;
    }

    protected final <C> C getState(Enum name) {
        return bindAgent.getState(bindAgent, name);
    }
    protected final <C> void setState(Enum name, C newValue) {
        bindAgent.setState(bindAgent, name, newValue);
    }

    public enum ComponentState {
        Running,
        Paused
    }

    private ComponentState currentState = ComponentState.Running;

    public void pause() {
        currentState = ComponentState.Paused;
        paused();
    }

    /**
     * willResume runs while the state is still Paused, so the hook sees the old state. pause, by
     * contrast, sets Paused before it calls paused().
     */
    public void resume() {
        willResume();
        currentState = ComponentState.Running;
    }

    public ComponentState currentState() {
        return currentState;
    }

    //refers to run_once()
    @executor
    private Executor _internalExecutor;

    protected void paused() {}

    protected void willResume() {}

    /**
     * Registered as function 0 on _internalExecutor. A paused component's update returns without
     * calling run_once, so that tick is skipped rather than deferred.
     */
    @function(id = ComponentUpdateFunctionID, executor = ComponentExecutorName)
    public final void update() {
        if (currentState != ComponentState.Running) {
            return;
        }
        run_once();
    }

    protected abstract void run_once();
}
