/*
 * Supplies the starting agents; called by GameConfiguration and again on each restart.
 */
package lab.mars.windr.agentSimArch.game;

import java.util.List;

import lab.mars.windr.agentSimArch.agent.Agent;

public interface GameInitialProcess {
    List<Agent> initial();
}
