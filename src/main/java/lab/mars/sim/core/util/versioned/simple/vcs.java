package lab.mars.sim.core.util.versioned.simple;

import java.util.Map;

import org.jctools.maps.NonBlockingHashMap;

/**
 * @project MarsSim
 * @description mimics a version control system
 */
public class vcs {

    /**
     * current commit
     */
    private static commit head;

    /**
     * static state set
     */
    public static final Map<String, Object> states = new NonBlockingHashMap<>();

    /**
     * initialize {@link #head} , commit not yet start
     */
    public static synchronized void init(float timeInterval, boolean earlyEnd) {
        // This replaces head without packing any earlier commit.
        head = new commit(timeInterval, earlyEnd);
    }

    /**
     * close the current commit and start a new one
     *
     * @param timeInterval duration of the new commit
     * @param earlyEnd     if true, the new commit ends early once no changes remain
     * @return the previous commit, or null if there was none
     */
    public static synchronized commit commit(float timeInterval, boolean earlyEnd) {
        commit _head = head; //backup
        // The new head is set before packing, so later records go to the new commit.
        head = new commit(timeInterval, earlyEnd); //re-create
        if (_head != null) {
            _head.pack(); //move the recorded changes into a LinkedList
        }
        return _head;
    }

    /**
     * This leaves head null, so record and record_apply must not run until init or commit(float,
     * boolean) is called.
     */
    public static synchronized commit commit() {

        commit _head = head; //backup
        head = null;
        if (_head != null) {
            _head.pack(); //move the recorded changes into a LinkedList
        }
        return _head;
    }


    /**
     * record action into pool
     *
     * @param action
     */
    public static synchronized void record(change action) {
        head.add(action);
    }

    /**
     * immediately apply
     *
     * @param action
     */
    public static synchronized void record_apply(change action) {
        head.add(action);
        // The change runs once now with remainingDuration 0; its result is ignored, so it stays
        // queued and apply runs it again.
        action.act(vcs.states, head.duration, 0);
    }
}
