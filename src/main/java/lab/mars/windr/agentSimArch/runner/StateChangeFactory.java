/*
 * A global first-in first-out queue of state changes. record enqueues a change from any thread.
 * apply drains the queue in order against stateMapContainer until it is empty, which includes
 * changes recorded while apply is running.
 */
package lab.mars.windr.agentSimArch.runner;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public class StateChangeFactory
{
    public static Map<String, Object> stateMapContainer = new ConcurrentHashMap<>();
    private static ConcurrentLinkedQueue<IStateChange> changes =
            new ConcurrentLinkedQueue<>();

    public static void record(IStateChange change)
    {
        changes.offer(change);
    }

    public static void apply()
    {
        while (!changes.isEmpty())
        {
            IStateChange change = changes.poll();
            change.change(stateMapContainer);
        }
    }
}
