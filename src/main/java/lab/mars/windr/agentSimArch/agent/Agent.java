/*
 * Builds an agent from components stored by ID and an optional decision maker, and injects itself
 * into each through reflection on a private bindAgent field of Decidable and Component. Each
 * update runs the decision maker, then every component's update, then Global.onDone.
 */
package lab.mars.windr.agentSimArch.agent;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import lab.mars.windr.agentSimArch.component.Component;
import lab.mars.windr.agentSimArch.decidable.Decidable;
import lab.mars.windr.agentSimArch.game.Global;
import lab.mars.windr.agentSimArch.logger.Logger;
import lab.mars.windr.agentSimArch.runner.Runner;

import org.boon.collections.ConcurrentHashSet;

/**
 * a agent which is composite of component
 * an agent can has many components
 * an agent may have a decision maker
 */
public abstract class Agent extends Runner {

    /**
     * agent decides its behaviour through this decision maker
     */
    private Decidable _internalAgentDecisionMaker = null;

    /**
     * components
     */
    private ConcurrentHashMap<String, Component> _components = new ConcurrentHashMap<>();

    /**
     * on finish set
     */
    private Set<Component> _componentOnFinishSet = new ConcurrentHashSet<>();

    public Agent(String id) {
        super(id, true);
    }

    /**
     * The maker is stored even if binding fails, since a reflection error is only logged. The
     * return is cast to whatever R the caller asks for, so a wrong R fails with ClassCastException
     * at the call site.
     */
    public <R extends Agent> R setDecisionMaker(Decidable agentDecisionMaker) {
        _internalAgentDecisionMaker = agentDecisionMaker;
        try {
            Field bind = Decidable.class.getDeclaredField("bindAgent");
            bind.setAccessible(true);
            bind.set(agentDecisionMaker, this);
        } catch (NoSuchFieldException | IllegalAccessException exp) {
            Logger.internalException(exp);
        }

        return (R) this;
    }

    public <R extends Agent, C extends Component> R addComponent(C component) {
        // A component whose ID is already present replaces the earlier one.
        _components.put(component.getID(), component);
        try {
            Field agent = Component.class.getDeclaredField("bindAgent");
            agent.setAccessible(true);
            agent.set(component, this);
        } catch (NoSuchFieldException | IllegalAccessException exp) {
            Logger.internalException(exp);
        }
        return (R) this;
    }

    public <R extends Agent, C extends Component> R addComponents(List<C> components) {
        components.forEach(this::addComponent);
        return (R) this;
    }

    @Override
    protected void update(Object info) {
        if (_internalAgentDecisionMaker != null) {
            _internalAgentDecisionMaker.act();
        }

        // ConcurrentHashMap iteration follows no insertion order, so components should not rely on
        // running after one another.
        for (Component component : _components.values()) {
            component.update();
        }

        Global.onDone();
    }

    /**
     * Returns null for an unknown name, and the cast to C is unchecked.
     */
    public final <C extends Component> C getComponent(String name) {
        return (C) _components.get(name);
    }

}
