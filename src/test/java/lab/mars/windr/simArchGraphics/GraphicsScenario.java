/*
 * Shared scenario. Ticker writes now + 1 into its Tick state each tick. The drawer reads that
 * value from the "ticker" entry of each frame's state map, records it with timing and lead, and
 * ends the game at LAST_TICK. start launches the game without blocking and returns once it has
 * left NotRunning; awaitEndAndCheckFrames then checks the frames. Subclasses choose the
 * GUIConfiguration and may override deltaTime.
 */
package lab.mars.windr.simArchGraphics;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.IntStream;

import lab.mars.sim.core.util.Return;
import lab.mars.windr.Wait;
import lab.mars.windr.agentSimArch.agent.Agent;
import lab.mars.windr.agentSimArch.decidable.Decidable;
import lab.mars.windr.agentSimArch.game.Game;
import lab.mars.windr.agentSimArch.game.GameConfiguration;
import lab.mars.windr.agentSimArch.game.GameStatus;
import lab.mars.windr.agentSimArch.game.Global;
import lab.mars.windr.agentSimArch.state.State;
import lab.mars.windr.agentSimArch.state.StateMap;

/**
 * A game of one agent that counts its ticks, shown by a drawer that records the tick of every
 * frame; the subclasses choose the mode. One game per JVM, so one subclass per mode.
 */
abstract class GraphicsScenario {
    static final int LAST_TICK = 60;

    enum Name {Tick}

    static class Ticker extends Agent {
        Ticker() {
            super("ticker");
            extendStateMap(() -> new StateMap<>(new State<>(Name.Tick, 0)));
            setDecisionMaker(new Decidable() {
                @Override
                public void act() {
                    setState(Name.Tick, Global.now() + 1);
                }
            });
        }
    }

    /**
     * calls records which drawer method ran and drawnTicks the tick of each frame. Both are
     * copy-on-write because frames write them while the checking thread reads them.
     */
    final List<String> calls = new CopyOnWriteArrayList<>();
    final List<Integer> drawnTicks = new CopyOnWriteArrayList<>();
    volatile int maxLead = 0;
    /**
     * Nano times of the frames for tick 1 and LAST_TICK, kept so a subclass can measure how fast
     * frames were drawn.
     */
    volatile long firstDrawn, lastDrawn;

    final Drawer drawer = new Drawer() {
        @Override
        public Return initial(Map<String, Object> states, float deltaTime, float time) {
            calls.add("initial");
            return draw(states);
        }

        @Override
        public Return update(Map<String, Object> states, float deltaTime, float time) {
            calls.add("update");
            return draw(states);
        }
    };

    Return draw(Map<String, Object> states) {
        // "ticker" is the Ticker's agent ID, and its entry holds that agent's StateMap.
        int tick = ((StateMap<?, ?>) states.get("ticker")).<Integer>get(Name.Tick).getValue();
        drawnTicks.add(tick);
        if (tick == 1) firstDrawn = System.nanoTime();
        if (tick == LAST_TICK) lastDrawn = System.nanoTime();
        // Lead is ticks run minus the tick on screen: now 45 while drawing tick 10 gives 35.
        maxLead = Math.max(maxLead, Global.now() - tick);
        // Ending from the drawer ties the end to the frame for tick 60, so status Ended follows
        // that frame being drawn.
        if (tick == LAST_TICK) Game.end();
        // Each frame returns Finish, yet later ticks still arrive through update, as
        // awaitEndAndCheckFrames expects.
        return Return.Finish;
    }

    abstract GUIConfiguration configuration(List<Drawer> drawers);

    /**
     * One time unit per tick, so a configuration of 50f means each tick is drawn in 1/50 s.
     */
    float deltaTime() {
        return 1f;
    }

    /**
     * Starts the game and returns once it is running.
     */
    void start() throws InterruptedException {
        // Passing false makes start return at once, so the calling thread can watch the status
        // while the game runs.
        Game.start(new GameConfiguration(deltaTime(), Graphics.start(configuration(List.of(drawer))),
                () -> new ArrayList<>(List.of(new Ticker()))), false);
        Wait.until(() -> Game.status() != GameStatus.NotRunning);
    }

    /**
     * Waits for the end, then checks that every tick was drawn once, in order, the first through
     * initial and the rest through update.
     */
    void awaitEndAndCheckFrames() throws InterruptedException {
        Wait.until(() -> Game.status() == GameStatus.Ended);
        // Snapshots, so frames drawn during the checks cannot change the lists mid-comparison.
        List<Integer> ticks = List.copyOf(drawnTicks);
        List<String> called = List.copyOf(calls);
        // Only the first 60 entries are compared, since frames drawn after the end may follow
        // them.
        assertEquals(IntStream.rangeClosed(1, LAST_TICK).boxed().toList(), ticks.subList(0, LAST_TICK));
        assertEquals("initial", called.get(0));
        // The rest of the calls must all be "update", so initial ran only for the first frame.
        assertEquals(List.of("update"), called.subList(1, called.size()).stream().distinct().toList());
    }
}
