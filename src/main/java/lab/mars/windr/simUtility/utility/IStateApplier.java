/*
 * Callback that writes a value onto the given agent.
 */
package lab.mars.windr.simUtility.utility;

import lab.mars.windr.agentSimArch.agent.Agent;

public interface IStateApplier<VALUE>
{
    void apply(Agent agent, VALUE value);
}
