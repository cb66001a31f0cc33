/*
 * Runs the tick loop as one static instance: initialize fills the agent map and queues update on a
 * single-thread executor. Each update applies queued removals and then additions, commits the
 * previous tick's records, starts every agent's fixed update and waits on a latch that agents
 * count down through onDone. onAllDone then finishes the agents' tick, applies state changes, lets
 * committees record, acts on at most one signal and queues the next update. A pause stops that
 * requeueing until signalResume does it.
 */
package lab.mars.windr.agentSimArch.game;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import lab.mars.sim.core.annotation.executor;
import lab.mars.sim.core.annotation.function;
import lab.mars.sim.core.object;
import lab.mars.sim.core.sim;
import lab.mars.sim.core.util.string_id;
import lab.mars.windr.agentSimArch.agent.Agent;
import lab.mars.windr.agentSimArch.logger.Logger;
import lab.mars.windr.agentSimArch.runner.Runner;
import lab.mars.windr.agentSimArch.runner.RunnerStatics;
import lab.mars.windr.agentSimArch.runner.StateChangeFactory;

/**
 * singleton class
 */
public final class Global extends object {

    /**
     * The int sum of two hash codes, wrapping on overflow, turned into a string.
     */
    private static final String globalAgentName = String.valueOf(Calendar.getInstance().hashCode() + "global".hashCode());

    private static Global instance = null;

    /**
     * Counts the agents still working in the current tick; each update replaces it with one sized
     * to the agent map.
     */
    private CountDownLatch latch = null;
    /**
     * Cleared at the start of each update and set once that tick has finished or paused;
     * signalResume spins on it.
     */
    private AtomicBoolean updateDone = new AtomicBoolean(false);

    private int currentTime = 0;
    private float deltaTime = 0;

    private List<IVCSCommittee> committees;

    private Map<String, Agent> agentMap = new ConcurrentHashMap<>();

    private enum Signal {
        Pause,
        End,
        Restart
    }
    /**
     * Signals are applied only at the end of a tick, at most one per tick; a resume drops the
     * pauses still queued.
     */
    private ConcurrentLinkedQueue<Signal> gameStatusChannel = new ConcurrentLinkedQueue<>();


    private static GameConfiguration _configuration;

    private Global(String id) {
        super(new string_id(id));
    }

    public static float getDeltaTime() {
        return instance.deltaTime;
    }

    public static int now() {
        return instance.currentTime;
    }

    /**
     * A second call throws. Committees are initialized before the status turns Running and before
     * the first update is queued.
     */
    static void initialize(GameConfiguration configuration) {
        if(instance != null)
            throw new RuntimeException("Game already running");

        _configuration = configuration;
        configureInstance();
        if(_configuration.vcsCommittees != null) {
            _configuration.vcsCommittees.forEach(IVCSCommittee::init);
            instance.committees = _configuration.vcsCommittees;
        }
        Logger.internalInfo("simulation has began");
        Game.gameStatus.set(GameStatus.Running.ordinal());
        instance.call_uni(globalUpdateCallId);
    }

    private static void configureInstance() {
        instance = new Global(globalAgentName);
        instance.deltaTime = _configuration.deltaTime;
        instance.currentTime = _configuration.currentTimeStep;
        instance.latch = new CountDownLatch(_configuration.agentList.size());

        _configuration.agentList.forEach(a -> {
            instance.agentMap.put(a.getID(), a);
        });
    }

    static void signalEnd() {
        instance.gameStatusChannel.offer(Signal.End);
    }
    static void signalPause() {
        instance.gameStatusChannel.offer(Signal.Pause);
    }
    static void signalResume() {
        // Pauses that no tick has taken yet are dropped, so the game goes on; otherwise they
        // would land after this resume and nothing would resume them.
        synchronized (instance.gameStatusChannel) {
            instance.gameStatusChannel.removeIf(signal -> signal == Signal.Pause);
        }
        // Only acts when paused; it bypasses the signal queue and schedules the next update
        // directly. The swap to Running lets only one resume do that.
        if(!Game.gameStatus.compareAndSet(GameStatus.Paused.ordinal(), GameStatus.Running.ordinal())) {
            return;
        }
        //waiting until last turn's update matters done
        while(!instance.updateDone.get());
        // Queues the next tick only after the paused tick has set updateDone, so it starts after
        // that tick's bookkeeping is finished.
        instance.call_uni(globalUpdateCallId);
    }
    static void signalRestart() {
        instance.gameStatusChannel.offer(Signal.Restart);
    }

    /**
     * Reads the live map, so an agent passed to addAgent is not found until the next update
     * applies it.
     */
    public static Agent findAgent(String agentID) {
        return instance.agentMap.get(agentID);
    }

    /**
     * Uses isInstance, so subclasses of the given type match too.
     */
    public static List<Agent> findAgents(Class<? extends Agent> type) {
        List<Agent> agentList = new ArrayList<>();
        instance.agentMap.forEach((agentID, agent) -> {
            if(type.isInstance(agent)) {
                agentList.add(agent);
            }
        });
        return agentList;
    }

    /**
     * Both queues are drained at the start of each update, removals first. Removing and then
     * re-adding the same id before one tick therefore leaves the new agent in the map.
     */
    private Queue<Agent> agentAddRequests = new ConcurrentLinkedQueue<>();
    private Queue<String> agentRemoveRequests = new ConcurrentLinkedQueue<>();

    public static void addAgent(Agent agent) {
        instance.agentAddRequests.offer(agent);
    }

    public static void removeAgent(String agentID) {
        instance.agentRemoveRequests.offer(agentID);
    }

    /**
     * Each agent must call this once per tick; until the count reaches zero, onAllDone and the
     * global executor stay blocked.
     */
    public static void onDone() {
        instance.latch.countDown();
    }

    /**
     * Runs on the global executor as the tail of update. Once the latch opens, each agent gets
     * updated, the tick's state changes are applied and the committees record the resulting state
     * map, all before any signal is read.
     */
    private void onAllDone() throws InterruptedException {
            instance.latch.await();
            Map<String, Agent> agentHashMap = instance.agentMap;
            agentHashMap.values().forEach(Runner::updated);

            StateChangeFactory.apply();

            var committee = instance.committees;
            if(committee != null) {
                committee.forEach(ivcsCommittee -> ivcsCommittee.record(StateChangeFactory.stateMapContainer));
            }

            Signal gameSignal;
            // A pause is taken and applied at once, so a resume sees it queued or applied.
            synchronized (instance.gameStatusChannel) {
                gameSignal = instance.gameStatusChannel.poll();
                if(gameSignal == Signal.Pause)
                    Game.gameStatus.set(GameStatus.Paused.ordinal());
            }
            if(gameSignal != null) {
                switch (gameSignal) {
                    // Commits the last records, since no later update will, then marks the game
                    // Ended and terminates the sim without queuing another tick.
                    case End -> {
                        if(committee != null) {
                            committee.forEach(IVCSCommittee::commit);
                        }
                        Game.gameStatus.set(GameStatus.Ended.ordinal());
                        sim.terminate();
                        Logger.internalInfo(" simulation has ended. ");
                        return;
                    }
                    // Counts the tick but queues none; signalResume does that once it sees
                    // updateDone true.
                    case Pause -> {
                        ++instance.currentTime;
                        updateDone.set(true);
                        return;
                    }
                    // Commits the old run, then rebuilds the agents through initialProcess and
                    // builds a fresh instance. It then falls through to the tail below, where time
                    // goes from 0 to 1, so the new run's first update already commits its
                    // committees. The committees are reattached without init being called again.
                    case Restart -> {
                        if(committee != null) {
                            committee.forEach(IVCSCommittee::commit);
                        }
                        Logger.internalInfo(" simulation restart. ");
                        _configuration.agentList.clear();
                        _configuration.agentList = _configuration.initialProcess.initial();
                        configureInstance();
                        // The new instance ticks on the old one's executor, so the ticks stay one
                        // at a time.
                        instance.globalExecutor = globalExecutor;
                        if(_configuration.vcsCommittees != null) {
                            instance.committees = _configuration.vcsCommittees;
                        }

                        instance.currentTime = 0;
                        Logger.internalInfo("simulation has began");
                    }
                    default -> throw new RuntimeException("wrong game status");
                }
            }
        // Advances time before queuing the next update, so that update reads the new tick.
        ++instance.currentTime;
            instance.call_uni(globalUpdateCallId);
        // The executor is still running this update, so the queued one cannot clear the flag
        // before it is set here.
        instance.updateDone.set(true);
    }


    private static final int globalUpdateCallId = 0;

    @executor
    private Executor globalExecutor = Executors.newSingleThreadExecutor();

    @function(id = globalUpdateCallId, executor = "globalExecutor")
    protected void update() throws InterruptedException {
        updateDone.set(false);

        while (!agentRemoveRequests.isEmpty()) {
            agentMap.remove(agentRemoveRequests.poll());
        }

        while (!agentAddRequests.isEmpty()) {
            Agent agent = agentAddRequests.poll();
            agentMap.put(agent.getID(), agent);
        }

        // Skipped at time 0, when nothing has been recorded yet; later ticks commit what onAllDone
        // recorded in the previous tick.
        if (committees != null && now() != 0) {
            committees.forEach(IVCSCommittee::commit);
        }

        agentMap.values().forEach(Runner::willUpdate);
        // Built after the requests are applied, so its count equals the number of agents started
        // below. With no agents the count is zero and onAllDone goes straight on.
        instance.latch = new CountDownLatch(agentMap.size());

        agentMap.values().forEach(a -> a.call_bi(RunnerStatics.func_fixed_update_id, (Object) null));

        //this is 'continue function' wait until all agent has done.
        instance.onAllDone();
    }
}
