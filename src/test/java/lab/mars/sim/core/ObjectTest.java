/*
 * Registers an object in sim.local_net and calls its annotated functions through a contact. The
 * calls are made directly, on a named executor, one way, and in batches. The test also checks the
 * exceptions that object construction throws when the @executor and @function annotations are
 * inconsistent. Because every such class fails in its constructor, the checks evidently run while
 * an object is being built.
 */
package lab.mars.sim.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import lab.mars.sim.core.annotation.executor;
import lab.mars.sim.core.annotation.function;
import lab.mars.sim.core.exception.DuplicatedDefaultExecutorException;
import lab.mars.sim.core.exception.DuplicatedExecutorException;
import lab.mars.sim.core.exception.DuplicatedFunctionIDException;
import lab.mars.sim.core.exception.FunctionNotExistException;
import lab.mars.sim.core.exception.InconsecutiveFunctionIDException;
import lab.mars.sim.core.exception.ReferencedExecutorNotExistException;
import lab.mars.sim.core.exception.WrongExecutorTypeException;
import lab.mars.sim.core.network.contact;
import lab.mars.sim.core.util.string_id;

import org.junit.jupiter.api.Test;

class ObjectTest {

    static class Calculator extends object {
        /**
         * The field name "worker" is the name that functions 1 and 2 use. Having a single thread
         * means calls on it run one at a time in the order submitted, and the order of seen
         * depends on that.
         */
        @executor
        Executor worker = Executors.newSingleThreadExecutor();
        /**
         * Records tags in the order the worker ran them, so the test can check call order from its
         * own thread.
         */
        final BlockingQueue<String> seen = new ArrayBlockingQueue<>(10);

        Calculator(String name) {
            super(new string_id(name));
        }

        /**
         * Has no executor, so call_bi returns the sum directly to the caller.
         */
        @function(id = 0)
        int add(int a, int b) {
            return a + b;
        }

        @function(id = 1, executor = "worker")
        String where(String tag) {
            seen.add(tag);
            // The thread name is appended so the test can tell that the worker ran the call, not
            // the caller.
            return tag + "@" + Thread.currentThread().getName();
        }

        @function(id = 2, executor = "worker")
        String fail(String why) {
            throw new IllegalStateException(why);
        }
    }

    @Test
    void an_object_is_found_by_id_and_called_through_its_contact() throws Exception {
        sim.local_net.add(() -> new Calculator("calc"));
        // The lookup uses a new string_id that is equal to the registered one, not the same
        // instance.
        contact c = sim.local_net.find(new string_id("calc"));

        int sum = c.call_bi(0, 2, 3);
        assertEquals(5, sum);

        // with an executor the caller gets an exec_async that receives the result
        object.exec_async pending = c.call_bi(1, "bi");
        // The queue holds Object because the same handler receives both results and exceptions. A
        // timed poll turns a missing result into a failure instead of a hang.
        BlockingQueue<Object> result = new ArrayBlockingQueue<>(1);
        pending.then(result::add);
        String returned = (String) result.poll(5, TimeUnit.SECONDS);
        assertEquals("bi@", returned.substring(0, 3));
        // The call ran on the worker, not on the test thread.
        assertEquals(false, returned.endsWith(Thread.currentThread().getName()));
        // what an executed function throws reaches the caller in its place
        ((object.exec_async) c.call_bi(2, "broken")).then(result::add);
        // The message sits two getCause steps below the exception the handler receives, so the
        // thrown exception arrives wrapped twice.
        assertEquals("broken", ((RuntimeException) result.poll(5, TimeUnit.SECONDS)).getCause().getCause().getMessage());

        // A one-way call returns nothing; its only trace is the tag left in seen.
        c.call_uni(1, "uni");
        // The batch function returns the callee itself, which is the Calculator registered above.
        Calculator calc = (Calculator) c.call_batch_bi(callee -> callee);
        // "bi" comes before "uni" because the single worker ran them in the order they were
        // called.
        assertEquals("bi", calc.seen.poll(5, TimeUnit.SECONDS));
        assertEquals("uni", calc.seen.poll(5, TimeUnit.SECONDS));
        c.call_batch_uni(callee -> callee.call_uni(1, "batch"));
        assertEquals("batch", calc.seen.poll(5, TimeUnit.SECONDS));

        // Only ids 0 to 2 exist, so id 3 fails when called.
        assertThrows(FunctionNotExistException.class, () -> c.call_bi(3));
        // Removing a registered contact answers with the Boolean.TRUE constant itself.
        assertSame(Boolean.TRUE, sim.local_net.remove(c));
    }

    static class NotAnExecutor extends object {
        /**
         * The annotation is on a String, which is not an Executor.
         */
        @executor
        String exec = "";

        NotAnExecutor() {
            super(new string_id("a"));
        }
    }

    static class TwoDefaults extends object {
        /**
         * Two fields both claim to be the default executor.
         */
        @executor(Default = true)
        Executor a = Runnable::run;
        @executor(Default = true)
        Executor b = Runnable::run;

        TwoDefaults() {
            super(new string_id("b"));
        }
    }

    static class SameExecutorName extends Calculator {
        /**
         * This repeats the name of the inherited worker field, so executor names are evidently
         * gathered across the class hierarchy.
         */
        @executor
        Executor worker = Runnable::run;

        SameExecutorName() {
            super("c");
        }
    }

    static class SameId extends object {
        SameId() {
            super(new string_id("d"));
        }

        @function(id = 0)
        void f() {
        }

        @function(id = 0)
        void g() {
        }
    }

    static class Skipped extends object {
        Skipped() {
            super(new string_id("e"));
        }

        @function(id = 0)
        void f() {
        }

        /**
         * Skips id 1, so the ids are not consecutive.
         */
        @function(id = 2)
        void g() {
        }
    }

    static class MissingExecutor extends object {
        MissingExecutor() {
            super(new string_id("f"));
        }

        /**
         * Names an executor that no field declares.
         */
        @function(id = 0, executor = "nowhere")
        void f() {
        }
    }

    @Test
    void bad_annotations_throw() {
        assertThrows(WrongExecutorTypeException.class, NotAnExecutor::new);
        assertThrows(DuplicatedDefaultExecutorException.class, TwoDefaults::new);
        assertThrows(DuplicatedExecutorException.class, SameExecutorName::new);
        assertThrows(DuplicatedFunctionIDException.class, SameId::new);
        InconsecutiveFunctionIDException skipped = assertThrows(InconsecutiveFunctionIDException.class, Skipped::new);
        // The message names the first missing id.
        assertEquals(true, skipped.getMessage().contains("id=1"));
        assertThrows(ReferencedExecutorNotExistException.class, MissingExecutor::new);
    }
}
