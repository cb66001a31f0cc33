/*
 * Carries the settings Global reads when a game starts or restarts: tick length, starting tick,
 * the agent list and optional committees. Constructors that take an initialProcess call its
 * initial() at once, so the agent list exists before the game starts; the others begin with an
 * empty list. vcsCommittees stays null unless committees are passed, which makes Global skip every
 * committee step, and currentTimeStep is 0 unless given.
 */
package lab.mars.windr.agentSimArch.game;

import java.util.ArrayList;
import java.util.List;

import lab.mars.windr.agentSimArch.agent.Agent;

/**
 * Used to maintain configurations of simulation Game
 */
public class GameConfiguration {
    float deltaTime = 0;
    int currentTimeStep = 0;

    GameInitialProcess initialProcess;
    List<Agent> agentList = null;
    List<IVCSCommittee> vcsCommittees = null;

    public GameConfiguration(float deltaTime, int currentTimeStep, GameInitialProcess initialProcess) {
        this.deltaTime = deltaTime;
        this.currentTimeStep = currentTimeStep;
        this.initialProcess = initialProcess;
        this.agentList = initialProcess.initial();
    }

    public GameConfiguration(float deltaTime, GameInitialProcess initialProcess) {
        this.deltaTime = deltaTime;
        this.initialProcess = initialProcess;
        this.agentList = initialProcess.initial();
    }

    public GameConfiguration(float deltaTime, int currentTimeStep) {
        this.deltaTime = deltaTime;
        this.currentTimeStep = currentTimeStep;
        this.agentList = new ArrayList<>();
    }

    public GameConfiguration(float deltaTime, List<IVCSCommittee> vcsSystemCommittees, GameInitialProcess initialProcess) {
        this.deltaTime = deltaTime;
        this.agentList = initialProcess.initial();
        this.vcsCommittees = vcsSystemCommittees;
        this.initialProcess = initialProcess;
    }

    /**
     * Wraps the single committee in a new list so Global handles both committee constructors the
     * same way.
     */
    public GameConfiguration(float deltaTime, IVCSCommittee vcsSystemCommittee, GameInitialProcess initialProcess) {
        this.deltaTime = deltaTime;
        this.agentList = initialProcess.initial();
        this.vcsCommittees = new ArrayList<>();
        this.initialProcess = initialProcess;
        vcsCommittees.add(vcsSystemCommittee);
    }

    public GameConfiguration(float deltaTime) {
        this.deltaTime = deltaTime;
        this.currentTimeStep = 0;
        this.agentList = new ArrayList<>();
    }

    /**
     * Returns this for chaining; the agent joins whichever list the constructor produced.
     */
    public GameConfiguration addAgent(Agent agent) {
        this.agentList.add(agent);
        return this;
    }
}
