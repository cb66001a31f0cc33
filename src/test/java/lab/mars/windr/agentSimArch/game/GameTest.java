/*
 * Drives one Game through its whole lifecycle. It starts two Counter agents, pauses from the
 * committee's record hook, repeats pause and resume, adds and removes agents, restarts, and ends.
 * Counter counts its decisions and component runs and bumps its Count state. Committee logs init,
 * record and commit with the tick number. Game and Global are static, so every check shares one
 * game and must run in this order.
 */
package lab.mars.windr.agentSimArch.game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import lab.mars.windr.Wait;
import lab.mars.windr.agentSimArch.agent.Agent;
import lab.mars.windr.agentSimArch.component.Component;
import lab.mars.windr.agentSimArch.decidable.Decidable;
import lab.mars.windr.agentSimArch.state.State;
import lab.mars.windr.agentSimArch.state.StateMap;

import org.junit.jupiter.api.Test;

class GameTest {

    enum Name {Count}

    /**
     * Each tick, act adds one to Count through setState. decided counts calls to act and updated
     * counts calls to run_once, so both equal the number of ticks the agent lived through.
     */
    static class Counter extends Agent {
        final AtomicInteger decided = new AtomicInteger(), updated = new AtomicInteger();
        volatile boolean writeSeenAtOnce = false;
        volatile int firstTick = -1;

        Counter(String id) {
            super(id);
            extendStateMap(() -> new StateMap<>(new State<>(Name.Count, 0)));
            setDecisionMaker(new Decidable() {
                @Override
                public void act() {
                    // Keeps Global.now() from the agent's first act; the restart loop below checks
                    // it.
                    if (decided.incrementAndGet() == 1) firstTick = Global.now();
                    int count = getState(Name.Count);
                    setState(Name.Count, count + 1);
                    // Reads the state back right after writing it. The flag is set only if the
                    // write were visible at once, and the game check expects it not to be.
                    if ((int) getState(Name.Count) != count) writeSeenAtOnce = true;
                }
            });
            addComponent(new Component(id + " component") {
                @Override
                protected void run_once() {
                    updated.incrementAndGet();
                }
            });
        }
    }

    /**
     * Logs each hook with Global.now(). When record sees pauseAt it calls Game.pause, which lets a
     * check stop the game at a chosen tick; -1 matches no tick reached here.
     */
    static class Committee implements IVCSCommittee {
        final List<String> calls = new CopyOnWriteArrayList<>();
        final Set<Thread> committedOn = ConcurrentHashMap.newKeySet();
        volatile int pauseAt = -1;

        @Override
        public void init() {
            calls.add("init");
        }

        @Override
        public void record(Map<String, Object> stateMap) {
            calls.add("record " + Global.now());
            if (Global.now() == pauseAt) Game.pause();
        }

        @Override
        public void commit() {
            calls.add("commit " + Global.now());
            // A single thread in this set at the end means every tick, across all restarts, ran on
            // one thread.
            committedOn.add(Thread.currentThread());
        }
    }

    @Test
    void a_game_ticks_its_agents_and_obeys_pause_resume_restart_and_end() throws Exception {
        Committee committee = new Committee();
        committee.pauseAt = 5;
        List<Counter> made = new CopyOnWriteArrayList<>();
        GameConfiguration configuration = new GameConfiguration(0.1f, committee, () -> {
            List<Counter> agents = List.of(new Counter("a"), new Counter("b"));
            made.addAll(agents);
            return new ArrayList<>(agents);
        });
        // Passing true makes start block until the game ends, so it gets its own thread, which is
        // joined at the end.
        Thread started = new Thread(() -> Game.start(configuration, true));
        started.start();

        Wait.until(() -> Game.status() == GameStatus.Paused);
        Counter a = (Counter) Global.findAgent("a");
        // The pause requested in record 5 still lets that tick finish, so now is 6 and each agent
        // has acted 6 times.
        assertEquals(6, Global.now());
        assertEquals(6, a.decided.get());
        assertEquals(6, a.updated.get());
        assertEquals(6, (int) a.getState(Name.Count));
        assertFalse(a.writeSeenAtOnce, "a state written through VCS shows only after the tick");
        // This State is built with text converters: deserialize("5") runs Integer::parseInt and
        // replaces the initial 1.
        State<Integer> parsed = new State<>(Name.Count, 1, String::valueOf, Integer::parseInt);
        parsed.deserialize("5");
        assertEquals(5, parsed.getValue(), "a state deserialized from text holds the parsed value");
        assertEquals(0.1f, Global.getDeltaTime());
        // Each record at tick n comes before the commit that moves the clock to n + 1.
        assertEquals(List.of("init", "record 0", "commit 1", "record 1", "commit 2"), committee.calls.subList(0, 5));

        Thread.sleep(100);
        assertEquals(6, Global.now(), "no tick while paused");
        // The second resume, sent while already running, must not start a second tick loop; that
        // shows later when the clock stands still after a pause.
        Game.resume();
        Game.resume();
        assertEquals(GameStatus.Running, Game.status());
        Wait.until(() -> Global.now() > 7);
        // Two pauses are queued, then a single resume follows; the game is expected to stay
        // running after it.
        Game.pause();
        Game.pause();
        Wait.until(() -> Game.status() == GameStatus.Paused);
        Game.resume();
        int resumedAt = Global.now();
        Wait.until(() -> Global.now() > resumedAt + 1);
        assertEquals(GameStatus.Running, Game.status(), "a resume runs on whatever pauses were queued");
        Game.pause();
        Wait.until(() -> Game.status() == GameStatus.Paused);
        int pausedAt = Global.now();
        Thread.sleep(100);
        assertEquals(pausedAt, Global.now(), "a second resume started no second tick loop");
        // Adds and removes are deferred: right after them there are still the same two counters.
        Global.addAgent(new Counter("c"));
        Global.removeAgent("b");
        assertEquals(2, Global.findAgents(Counter.class).size(), "adds and removes wait for the next tick");
        // The pause now fires in record pausedAt + 3, leaving now at pausedAt + 4. By then c has
        // acted in 4 ticks, and a has acted once per tick since the start.
        committee.pauseAt = pausedAt + 3;
        Game.resume();
        Wait.until(() -> Game.status() == GameStatus.Paused && Global.now() == pausedAt + 4);
        assertNull(Global.findAgent("b"));
        assertEquals(4, ((Counter) Global.findAgent("c")).decided.get());
        assertEquals(pausedAt + 4, a.decided.get());

        // restart rebuilds the agents through the supplier and resets the clock. With the pause in
        // record 3, the new a should have acted 3 times when now reaches 4.
        committee.pauseAt = 3;
        Game.restart();
        Game.resume();
        Wait.until(() -> Game.status() == GameStatus.Paused && Global.now() == 4);
        assertNull(Global.findAgent("c"), "restart rebuilds the agents from the initial process");
        assertNotSame(a, Global.findAgent("a"));
        assertEquals(3, ((Counter) Global.findAgent("a")).decided.get());

        committee.pauseAt = -1;
        Game.resume();
        // 200 restarts while running. Each restart calls the supplier and appends two counters to
        // made, and the second new counter's first act must see now 1.
        for (int i = 0; i < 200; i++) {
            int count = made.size();
            Game.restart();
            Wait.until(() -> made.size() == count + 2 && made.get(count + 1).firstTick >= 0);
            assertEquals(1, made.get(count + 1).firstTick, "the first tick after a restart sees now() == 1");
        }

        // A resume after end must not revive the game: start returns and the status stays Ended.
        Game.end();
        Game.resume();
        started.join(10_000);
        assertFalse(started.isAlive(), "end releases Game.start(..., true)");
        assertEquals(GameStatus.Ended, Game.status());
        assertEquals(1, committee.committedOn.size(), "the ticks after a restart run on the same one thread");
    }
}
