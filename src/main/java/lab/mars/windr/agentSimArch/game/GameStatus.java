/*
 * Game lifecycle states, stored by ordinal, so their order matters.
 */
package lab.mars.windr.agentSimArch.game;

public enum GameStatus {
    NotRunning,
    Running,
    Ended,
    Paused
}
