package lab.mars.windr.agentSimArch.game;

import java.util.Map;

/**
 * Version Control System
 * every playable game will have such commit to record Agent changes for further usage
 *
 */
public interface IVCSCommittee {
    /**
     * init runs once at start, record after every tick, commit at the start of later ticks and on
     * End or Restart.
     */
    void init();
    void record(Map<String, Object> stateMap);
    void commit();
}
