/*
 * Tests the multicast peer-to-peer net. A unit test feeds a TCPConnectionPool one unreachable and
 * one reachable discovery. An integration test builds two network namespaces joined by a veth
 * pair, runs this class's main as node A and node B in separate JVMs, and checks their logs. Node
 * A adds a local Echo and one on B, calls both directly and through batches, then removes the
 * remote one. Node B waits for that object to appear and then disappear. Results are checked only
 * through printed lines, so main's output and the asserted strings must match exactly.
 */
package lab.mars.sim.core.network.p2p.multicast;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import lab.mars.sim.core.annotation.executor;
import lab.mars.sim.core.annotation.function;
import lab.mars.sim.core.asynchronous.async;
import lab.mars.sim.core.asynchronous.action.ThenOnEventAction;
import lab.mars.sim.core.network.asynchronous.TCPServer;
import lab.mars.sim.core.network.contact;
import lab.mars.sim.core.network.serializer.KryoSerializer;
import lab.mars.sim.core.object;
import lab.mars.sim.core.sim;
import lab.mars.sim.core.util.Constant;
import lab.mars.sim.core.util.IP_Port;
import lab.mars.sim.core.util.string_id;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Two nodes, each a JVM in a network namespace of this test's own, joined by a veth pair: the
 * multicast discovery never touches this machine's interfaces.
 */
class MulticastNetTest {
    static final String[] NAMESPACES = {"simtestA", "simtestB"};
    static final String[] ADDRESSES = {"10.203.0.1", "10.203.0.2"};
    /**
     * Both nodes use this port, each in its own namespace, and the start lines expect it on both
     * addresses.
     */
    static final int PORT = 7100;

    public static class Echo extends object {
        @executor
        Executor exec = Executors.newSingleThreadExecutor();

        public Echo(String name) {
            super(new string_id(name));
        }

        @function(id = 0)
        String plain(String s) {
            System.out.println(id + " plain " + s);
            return "plain " + s;
        }

        @function(id = 1, executor = "exec")
        String queued(String s) {
            System.out.println(id + " queued " + s);
            return "queued " + s;
        }
    }

    /**
     * Waits up to 20 seconds for the async to deliver its value and returns null on timeout.
     */
    static Object fetch(Object pending) throws InterruptedException {
        BlockingQueue<Object> result = new LinkedBlockingQueue<>();
        ((async) pending).then((ThenOnEventAction<Object>) result::add);
        return result.poll(20, TimeUnit.SECONDS);
    }

    /**
     * A node: A adds and calls, B serves until A has removed what it added there.
     */
    public static void main(String[] args) throws Exception {
        multicast_net net = new multicast_net(Constant.MULTICAST_P2P_NET_ID);
        sim.add(net);
        ((async) net.start(PORT, 2)).block();
        System.out.println("started at " + net.this_addr() + " with " + net.clusters());
        if (args[0].equals("A")) {
            // A local add returns a contact at once. The remote add returns an async, which is
            // fetched for its contact.
            contact local = net.add(() -> new Echo("echo on A"));
            contact remote = (contact) fetch(net.add(() -> new Echo("echo on B"), net.random_remote));
            // Function 0 on the local contact returns its value directly, while function 1 goes
            // through exec and so yields an async.
            System.out.println("result " + local.call_bi(0, "1"));
            System.out.println("result " + fetch(local.call_bi(1, "2")));
            System.out.println("result " + fetch(remote.call_bi(0, "3")));
            System.out.println("result " + fetch(remote.call_bi(1, "4")));
            // call_uni and call_batch_uni return nothing, so only B's log shows they ran.
            remote.call_uni(0, "5");
            System.out.println("result " + fetch(remote.call_batch_bi(c -> c.call_bi(0, "6"))));
            remote.call_batch_uni(c -> c.call_uni(1, "7"));
            System.out.println("removed " + fetch(net.remove(remote)) + ", found " + net.find(remote.object_id));
        } else {
            string_id echo = new string_id("echo on B");
            // Waits up to 600 × 50 ms, that is 30 seconds, for A's object to appear here, then
            // until it is removed. This keeps B serving A's calls.
            for (int i = 0; i < 600 && net.find(echo) == null; i++) Thread.sleep(50);
            while (net.find(echo) != null) Thread.sleep(50);
            System.out.println("removed");
        }
        // Exits the JVM even if the net's threads are still running, so the process ends and
        // waitFor returns.
        System.exit(0);
    }

    /**
     * Runs ip with the given arguments. A non-zero exit fails the test, with the whole command as
     * the message.
     */
    static void ip(String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of("ip"));
        command.addAll(List.of(args));
        assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor(), String.join(" ", command));
    }

    static Process node(int i, Path out) throws IOException {
        // Prefers the test classpath Surefire sets and falls back to this JVM's classpath, so the
        // child can load this class.
        String classpath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        List<String> command = new ArrayList<>(List.of("ip", "netns", "exec", NAMESPACES[i], "java"));
        // The child JVM gets the same JVM arguments as this one.
        command.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
        command.addAll(List.of("-cp", classpath, MulticastNetTest.class.getName(), i == 0 ? "A" : "B"));
        // Output and errors both go to the log file that the test reads after the node exits.
        return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(out.toFile()).start();
    }

    @Test
    void a_peer_that_cannot_be_reached_does_not_join_the_cluster() throws Exception {
        BlockingQueue<Object> started = new LinkedBlockingQueue<>(), bound = new LinkedBlockingQueue<>();
        TCPConnectionPool pool = new TCPConnectionPool(async.deferred().then((ThenOnEventAction<Object>) started::add));
        new TCPServer(new KryoSerializer()).start_async(new InetSocketAddress("127.0.0.1", 0))
                .then((ThenOnEventAction<Object>) bound::add);
        IP_Port reachable = new IP_Port("127.0.0.1", ((IP_Port) bound.poll(10, TimeUnit.SECONDS)).port);
        int closedPort;
        // The socket closes at the end of the block, leaving a port number with nothing listening
        // on it.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closedPort = closed.getLocalPort();
        }
        IP_Port self = new IP_Port("127.0.0.1", 1);
        // The unreachable discovery comes first. The asserts show the pool still starts and keeps
        // only the reachable peer.
        pool.accept(new MulticastDiscovery.Discovery(new IP_Port("127.0.0.1", closedPort)), self);
        pool.accept(new MulticastDiscovery.Discovery(reachable), self);
        assertEquals(true, started.poll(10, TimeUnit.SECONDS));
        assertEquals(Set.of(reachable), pool.clusters());
    }

    @Test
    void two_nodes_find_each_other_and_call_objects_on_each_other(@TempDir Path dir) throws Exception {
        // Deletes leftover namespaces first, so ip netns add does not fail on names from an
        // earlier run.
        for (String namespace : NAMESPACES) new ProcessBuilder("ip", "netns", "del", namespace).start().waitFor();
        try {
            ip("link", "add", "simvethA", "type", "veth", "peer", "name", "simvethB");
            for (int i = 0; i < 2; i++) {
                String veth = i == 0 ? "simvethA" : "simvethB";
                ip("netns", "add", NAMESPACES[i]);
                ip("link", "set", veth, "netns", NAMESPACES[i]);
                ip("-n", NAMESPACES[i], "addr", "add", ADDRESSES[i] + "/24", "dev", veth);
                ip("-n", NAMESPACES[i], "link", "set", veth, "up");
                ip("-n", NAMESPACES[i], "link", "set", "lo", "up");
                // Routes the multicast range out of the veth, so discovery traffic stays between
                // the two namespaces.
                ip("-n", NAMESPACES[i], "route", "add", "224.0.0.0/4", "dev", veth);
            }
            Path outA = dir.resolve("A.log"), outB = dir.resolve("B.log");
            // B listens first; A's announcement then reaches it, and B connects to A
            Process b = node(1, outB);
            // Gives B's JVM three seconds to start listening before A announces.
            Thread.sleep(3000);
            Process a = node(0, outA);
            // A gets up to 90 seconds. B then gets 30 more, since it exits only after A removes
            // its object.
            assertTrue(a.waitFor(90, TimeUnit.SECONDS) && b.waitFor(30, TimeUnit.SECONDS));
            String logA = Files.readString(outA), logB = Files.readString(outB);
            System.out.println("node A:\n" + logA + "node B:\n" + logB);

            // Each node's start line shows its own address, with the other node as the only
            // cluster member.
            assertTrue(logA.contains("started at " + ADDRESSES[0] + ":" + PORT + " with [" + ADDRESSES[1] + ":" + PORT + "]"));
            assertTrue(logB.contains("started at " + ADDRESSES[1] + ":" + PORT + " with [" + ADDRESSES[0] + ":" + PORT + "]"));
            for (String line : List.of("echo on A plain 1", "echo on A queued 2", "result plain 1", "result queued 2",
                    "result plain 3", "result queued 4", "result plain 6", "removed true, found null"))
                assertTrue(logA.contains(line), line);
            for (String line : List.of("echo on B plain 3", "echo on B queued 4", "echo on B plain 5",
                    "echo on B plain 6", "echo on B queued 7", "removed"))
                assertTrue(logB.contains(line), line);
            // A's local echo never runs on B.
            assertTrue(!logB.contains("echo on A"));
        } finally {
            for (String namespace : NAMESPACES) new ProcessBuilder("ip", "netns", "del", namespace).start().waitFor();
        }
    }
}
