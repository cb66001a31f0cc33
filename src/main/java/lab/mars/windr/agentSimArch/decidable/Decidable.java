/*
 * Base for agent behaviour triggered through act, with getState and setState delegated to
 * bindAgent, which must be set first.
 */
package lab.mars.windr.agentSimArch.decidable;

import lab.mars.windr.agentSimArch.agent.Agent;

public abstract class Decidable {

    protected Agent bindAgent;

    protected final <C> C getState(Enum name) {
        return bindAgent.getState(bindAgent, name);
    }
    protected final <C> void setState(Enum name, C newValue) {
        bindAgent.setState(bindAgent, name, newValue);
    }

    public abstract void act();
}
