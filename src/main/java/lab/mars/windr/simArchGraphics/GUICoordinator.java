/*
 * Copies the value of every agent's state into a frame map in record and queues it. On a
 * single-thread executor, update draws one frame at a time: it replays the frame through the
 * drawers inside vcs.record and commits the result to a GUIProxy. Game.pause and Game.resume
 * throttle the simulation against the queue backlog. init must run first, because it creates
 * guiContact and sets deltaTime. The _awaitSimulation flag hands control from an idle update to
 * the next record.
 */
package lab.mars.windr.simArchGraphics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import lab.mars.sim.core.annotation.executor;
import lab.mars.sim.core.annotation.function;
import lab.mars.sim.core.graphics.GUIProxy;
import lab.mars.sim.core.network.contact;
import lab.mars.sim.core.object;
import lab.mars.sim.core.sim;
import lab.mars.sim.core.util.Return;
import lab.mars.sim.core.util.string_id;
import lab.mars.sim.core.util.versioned.simple.vcs;
import lab.mars.windr.agentSimArch.agent.Agent;
import lab.mars.windr.agentSimArch.game.Game;
import lab.mars.windr.agentSimArch.game.GameStatus;
import lab.mars.windr.agentSimArch.game.Global;
import lab.mars.windr.agentSimArch.game.IVCSCommittee;
import lab.mars.windr.agentSimArch.logger.Logger;
import lab.mars.windr.agentSimArch.state.State;
import lab.mars.windr.agentSimArch.state.StateMap;

public class GUICoordinator extends object implements IVCSCommittee
{

    private static final String guiProxyName = "guiProxy";

    private static final String allStateMapCacheName = "allStateMaps";

    /**
     * Marker put into the states map after the drawers' initial calls. While it is present,
     * drawers get update instead.
     */
    private static final String initializerName = "initializeIndicator";

    /**
     * Key under which each frame stores its list of agent ids, in the order returned by
     * findAgents.
     */
    public static final String AgentID = "agent id";

    private contact guiContact = null;


    /**
     * Refreshed in init and in each update. It turns the queue length into buffered time.
     */
    private float deltaTime = 0;

    /**
     * Function id registered with the proxy as this producer's callback and passed to call_bi to
     * run update.
     */
    private static final int update_func = 0;

    private int throttleSecond = 0;

    private int glitchCounter = 0;

    private boolean _syncDraw = false;

    private boolean _synchronizedTime = false;

    // Set when update found no frame to draw; record then triggers update again.
    private AtomicBoolean _awaitSimulation = new AtomicBoolean(false);

    /**
     * Shared by record, which offers, and update on the executor, which polls. The concurrent
     * queue lets both sides use it from different threads.
     */
    private Queue<Map<String, Object>> allStatesMap = new ConcurrentLinkedQueue<>();

    List<Drawer> _drawerList = null;

    /**
     * In unsynchronized mode it divides the commit delta: deltaTime 0.1 with scalar 2 commits
     * 0.05.
     */
    private float _playSpeedScalar = 0;

    @executor
    Executor executor = Executors.newSingleThreadExecutor();


    public GUICoordinator(String id, GUIConfiguration configuration)
    {
        super(new string_id(id));
        this._drawerList = configuration.drawerList;
        this._playSpeedScalar = configuration.playSpeedScalar;
        this._syncDraw = configuration.syncDraw;
        this._synchronizedTime = configuration.synchronizedTime;
    }

    @Override
    public void init()
    {
        guiContact = sim.local_net.add(() -> new GUIProxy(new string_id(guiProxyName)));
        deltaTime = Global.getDeltaTime();

        vcs.init(deltaTime, false);

        sim.local_net.add(() -> this);
        // Registers this object with the proxy so it can invoke update through update_func.
        guiContact.call_bi(GUIProxy.registerProducer_func, sim.local_net.find(id), update_func);

        try
        {
            ((object.exec_async) guiContact.call_bi(GUIProxy.init_func)).block();
        }
        catch (InterruptedException e)
        {
            Logger.internalException(e);
        }
    }

    @Override
    public void record(Map<String, Object> allStateMapContainer)
    {
        List<Agent> agentList = Global.findAgents(Agent.class);

        List<String> agentIds = new ArrayList<>();

        Map<String, Object> thisStateMapCache = new HashMap<>();

        agentList.forEach(agent ->
        {
            // Each agent from findAgents needs a StateMap under its id in the container.
            StateMap<Enum<?>, State<Object>> thisStateMap = (StateMap) allStateMapContainer.get(agent.getID());

            StateMap<Enum<?>, State<Object>> clonedStateMap = new StateMap<>();

            thisStateMap.forEach((key, state) ->
            {
                Object value = state.getValue();

                // We should use clone instead of the reference.
                clonedStateMap.put(key, value);
            });
            agentIds.add(agent.getID());

            thisStateMapCache.put(agent.getID(), clonedStateMap);
        });

        thisStateMapCache.put(AgentID, agentIds);

        allStatesMap.offer(thisStateMapCache);

        // Sync mode pauses after every frame, and update resumes the game. Otherwise it pauses
        // once the buffered frames times deltaTime pass 30; with deltaTime 0.1 that is at 301
        // frames.
        if (_syncDraw)
        {
            Game.pause();
        } else
        {
            if (allStatesMap.size() * deltaTime > 30)
            {
                Game.pause();
            }
        }

        // compareAndSet lets only one record restart an idle update.
        if (_awaitSimulation.compareAndSet(true, false))
        {
            call_bi(update_func);
        }
    }

    @Override
    public void commit()
    {
    }

    @function(id = update_func, executor = "executor")
    void update()
    {
        deltaTime = Global.getDeltaTime();
        // Without synchronized time the simulation resumes while this frame is drawn. With it,
        // resume waits until after the commit.
        if (_syncDraw && !_synchronizedTime)
        {
            Game.resume();
        }

        if (allStatesMap.isEmpty())
        {
            // When the queue is empty and the game has ended, it returns without setting the flag,
            // so nothing schedules update again.
            if (Game.status() == GameStatus.Ended)
            {
                return;
            }
            _awaitSimulation.set(true);
            // A frame offered before the flag was set found it clear, so it is taken up here.
            if (!allStatesMap.isEmpty() && _awaitSimulation.compareAndSet(true, false))
            {
                call_bi(update_func);
            }
            return;
        }

        // Not null: only this executor thread polls, and the queue was just seen non-empty.
        Map<String, Object> nextFrameMap = allStatesMap.poll();

        // The frame's entries are copied into the recorded states before the drawers run.
        vcs.record((states, delta, time) ->
        {
            for (Map.Entry<String, Object> entry : nextFrameMap.entrySet())
            {
                states.put(entry.getKey(), entry.getValue());
            }
            Return ret = Return.Finish;
            if (!states.containsKey(initializerName))
            {
                for (Drawer drawer : _drawerList)
                {
                    // Any drawer returning NotFinish makes the frame NotFinish, but every drawer
                    // is still called.
                    if (drawer.initial(states, delta, time) == Return.NotFinish)
                    {
                        ret = Return.NotFinish;
                    }
                }

                states.put(initializerName, true);
            } else
            {
                for (Drawer drawer : _drawerList)
                {
                    if (drawer.update(states, delta, time) == Return.NotFinish)
                    {
                        ret = Return.NotFinish;
                    }
                }
            }

            return ret;
        });

        if (_syncDraw)
        {
            if (!_synchronizedTime)
            {
                guiContact.call_bi(GUIProxy.write_func, vcs.commit(deltaTime, true));
            } else
            {
                guiContact.call_bi(GUIProxy.write_func, vcs.commit(deltaTime, false));
                Game.resume();
            }
        } else
        {
            guiContact.call_bi(GUIProxy.write_func, vcs.commit(deltaTime / _playSpeedScalar, false));

            // Resumes only when the backlog is under 2 time units (fewer than 20 frames at
            // deltaTime 0.1). Between 2 and 30 the game stays paused or running as it was.
            if (allStatesMap.size() * deltaTime < 2)
            {
                Game.resume();
            }
        }

    }
}
