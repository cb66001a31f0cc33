package lab.mars.sim.core.util.versioned.simple;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

import lab.mars.sim.core.util.Constant;
import lab.mars.sim.core.util.MathUtils;
import lab.mars.sim.core.util.Return;

import org.jctools.queues.QueueFactory;

public class commit {

    /**
     * This starts as a multi-producer queue for concurrent add; pack swaps it for a LinkedList.
     */
    private Queue<change> changes;
    public final float duration;
    private final boolean earlyEnd;
    private float remainingDuration;

    /**
     * @param duration total time of this commit
     * @param earlyEnd if true, this commit ends early once no changes remain
     */
    public commit(float duration, boolean earlyEnd) {
        this.duration = duration;
        this.remainingDuration = duration;
        this.earlyEnd = earlyEnd;
        changes = QueueFactory.newQueue(Constant.MPSCLinkedQueue);
    }

    public void add(change change) {
        this.changes.offer(change);
    }

    /**
     * @return if this commit is finished ?
     */
    public boolean finished() {
        // A commit is done once no time remains, or when earlyEnd is set and no changes are left.
        return MathUtils.sign(remainingDuration) <= 0 || (earlyEnd && changes.isEmpty());
    }

    /**
     * @param states   shared state map passed to every change
     * @param duration length of this step
     * @return free duration
     */
    public float apply(Map<String, Object> states, float duration) {
        float freeDuration;

        // Example: remaining 0.3 with a step of 0.5 gives free 0.2 and remaining 0; remaining 1.0
        // with a step of 0.4 gives remaining 0.6 and free 0.
        if (MathUtils.sign(remainingDuration - duration) <= 0) {
            freeDuration = duration - remainingDuration;
            remainingDuration = 0;
        } else {
            remainingDuration -= duration;
            freeDuration = 0;
        }

        Iterator<change> iterator = changes.iterator();
        while (iterator.hasNext()) {
            final change action = iterator.next();
            // Each change gets the full step length even when less time was left, and
            // remainingDuration is the value after subtracting it.
            Return returned = action.act(states, duration, remainingDuration);
            if (returned == Return.Finish) {
                iterator.remove();
            }
        }

        return freeDuration;
    }

    /**
     * Drains the queue in FIFO order into a LinkedList; later adds go to that list.
     */
    void pack() {
        final LinkedList<change> temp = new LinkedList<>();
        while (!changes.isEmpty()) {
            temp.addLast(changes.poll());
        }
        changes = temp;
    }

}
