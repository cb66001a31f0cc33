/*
 * Exercises vcs, used through static calls, so each check first calls vcs.init. Changes are
 * recorded as lambdas (states, duration, remainingDuration) -> Return. vcs.commit gathers them,
 * and the commit's apply runs them over a state map one time step at a time. A change that returns
 * NotFinish runs again on the next step; one that returns Finish is dropped.
 */
package lab.mars.sim.core.util.versioned.simple;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lab.mars.sim.core.util.Return;

import org.junit.jupiter.api.Test;

class VcsTest {

    @Test
    void a_commit_is_applied_over_its_duration_and_returns_the_free_time() {
        List<Float> remaining = new ArrayList<>();
        vcs.init(1.0f, false);
        vcs.record((states, duration, remainingDuration) -> {
            // Counts the steps this change ran in; the casts are needed because the map holds
            // Object values.
            states.merge("steps", 1, (a, b) -> (int) a + (int) b);
            remaining.add(remainingDuration);
            return Return.NotFinish;
        });
        vcs.record((states, duration, remainingDuration) -> {
            // This change runs only in the first step, so it keeps that step's remainingDuration,
            // 0.4.
            states.put("once", remainingDuration);
            return Return.Finish;
        });
        // Traced by the assertions: the first 0.6 step is used in full, leaves 0.4 and returns 0
        // free time; the second step uses only the remaining 0.4 and returns 0.6 - 0.4 = 0.2.
        commit c = vcs.commit(0.5f, true);

        Map<String, Object> states = new HashMap<>();
        assertEquals(0f, c.apply(states, 0.6f), 1e-6);
        assertFalse(c.finished());
        assertEquals(0.2f, c.apply(states, 0.6f), 1e-6);
        assertTrue(c.finished());
        assertEquals(2, states.get("steps"));
        // Rounding to one decimal absorbs float error such as 0.39999998.
        assertEquals(List.of(0.4f, 0f), remaining.stream().map(f -> Math.round(f * 10) / 10f).toList());
        // a finished change is dropped after its first step
        assertEquals(0.4f, (float) states.get("once"), 1e-6);
    }

    @Test
    void an_early_ending_commit_finishes_once_no_change_is_left() {
        // With this init the commit counts as finished once its only change returns Finish, even
        // though the single 0.1 step is short of the 1.0 given to init.
        vcs.init(1.0f, true);
        vcs.record((states, duration, remainingDuration) -> Return.Finish);
        commit c = vcs.commit();
        assertFalse(c.finished());
        c.apply(new HashMap<>(), 0.1f);
        assertTrue(c.finished());
    }

    @Test
    void changes_recorded_from_other_threads_while_commits_are_made_are_all_kept() throws Exception {
        int recorders = 4, each = 20000;
        vcs.init(1.0f, false);
        List<Thread> threads = new ArrayList<>();
        for (int t = 0; t < recorders; t++) {
            threads.add(new Thread(() -> {
                for (int i = 0; i < each; i++)
                    vcs.record((states, duration, remainingDuration) -> {
                        states.merge("changes", 1, (a, b) -> (int) a + (int) b);
                        return Return.Finish;
                    });
            }));
        }
        threads.forEach(Thread::start);
        List<commit> commits = new ArrayList<>();
        while (threads.stream().anyMatch(Thread::isAlive))
            commits.add(vcs.commit(1.0f, false));
        // Once the recorders have joined, one more commit picks up anything recorded after the
        // loop's last commit.
        for (Thread thread : threads) thread.join();
        commits.add(vcs.commit(1.0f, false));

        Map<String, Object> states = new HashMap<>();
        // Each commit gets a full 1.0 step, and every change returns Finish, so each change runs
        // exactly once.
        for (commit c : commits) c.apply(states, 1.0f);
        assertEquals(recorders * each, states.get("changes"));
    }
}
