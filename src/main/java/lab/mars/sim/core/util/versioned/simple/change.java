/*
 * Declares a serializable step acting on a shared state map, given step duration and time left.
 */
package lab.mars.sim.core.util.versioned.simple;

import java.io.Serializable;
import java.util.Map;

import lab.mars.sim.core.util.Return;

/**
 * @project MarsSim
 * @description action for events
 */
public interface change extends Serializable {
    Return act(Map<String, Object> states, float duration, float remainingDuration);
}
