/*
 * Exercises the asynchronous TCP server and client over loopback with Kryo. Objects and
 * serializable lambdas are sent both ways, and the server must report a disconnect on close.
 * Further cases cover a bind to a taken port, an oversized frame header, and Kryo reading several
 * objects from one stream. Callbacks run on other threads, so each pushes into a BlockingQueue.
 * The test thread polls those queues through next.
 */
package lab.mars.sim.core.network.asynchronous;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.handler.codec.TooLongFrameException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import lab.mars.sim.core.asynchronous.action.ThenOnEventAction;
import lab.mars.sim.core.network.serializer.KryoSerializer;
import lab.mars.sim.core.util.Constant;
import lab.mars.sim.core.util.IP_Port;
import lab.mars.sim.core.util.SerializableConsumer;

import org.junit.jupiter.api.Test;

class TCPServerClientTest {

    static Object next(BlockingQueue<Object> queue) throws InterruptedException {
        // Returns null after 10 seconds, so a missing event fails the following assert instead of
        // hanging.
        return queue.poll(10, TimeUnit.SECONDS);
    }

    @Test
    void framed_objects_and_lambdas_cross_both_ways_and_a_disconnect_arrives() throws Exception {
        BlockingQueue<Object> serverEvents = new LinkedBlockingQueue<>(), serverReceived = new LinkedBlockingQueue<>();
        BlockingQueue<Object> clientReceived = new LinkedBlockingQueue<>();
        // Port 0 lets the OS choose. The bound IP_Port and every ConnectEvent both go into
        // serverEvents, and since no client exists yet, the bound address is polled first.
        new TCPServer(new KryoSerializer()).start_async(new InetSocketAddress("127.0.0.1", 0))
                .then((ThenOnEventAction<IP_Port>) serverEvents::add)
                .forever((ConnectEvent connect) -> {
                    serverEvents.add(connect);
                    // Every message from this connection lands in serverReceived.
                    connect.receiver.forever(serverReceived::add);
                });
        IP_Port bound = (IP_Port) next(serverEvents);

        TCPClient client = new TCPClient(new KryoSerializer());
        client.connectAsync("127.0.0.1", bound.port).forever(clientReceived::add);
        // The client's stream first yields true once connected. Only then is the server's
        // ConnectEvent polled.
        assertEquals(true, next(clientReceived));
        ConnectEvent connect = (ConnectEvent) next(serverEvents);
        assertEquals("127.0.0.1", connect.ip_port.ip);

        client.write(new IP_Port("from client", 1));
        assertEquals(new IP_Port("from client", 1), next(serverReceived));
        connect.sender.send(new ArrayList<>(List.of("from", "server")));
        assertEquals(List.of("from", "server"), next(clientReceived));

        // a lambda with what it captured runs on the other side
        String word = "ran on the server";
        // The cast makes the lambda serializable, and the captured word travels with it.
        client.write((SerializableConsumer<List<String>>) list -> list.add(word));
        List<String> serverList = new ArrayList<>();
        ((SerializableConsumer<List<String>>) next(serverReceived)).accept(serverList);
        assertEquals(List.of(word), serverList);

        client.close();
        // Closing the client surfaces as a DisconnectEvent on the server-side receiver.
        assertTrue(next(serverReceived) instanceof DisconnectEvent);
    }

    @Test
    void a_failed_bind_and_an_oversized_frame_reach_their_receivers() throws Exception {
        BlockingQueue<Object> events = new LinkedBlockingQueue<>(), second = new LinkedBlockingQueue<>();
        // then takes Object here so it can receive a failure as well as the bound address.
        new TCPServer(new KryoSerializer()).start_async(new InetSocketAddress("127.0.0.1", 0))
                .then((ThenOnEventAction<Object>) events::add)
                .forever((ConnectEvent connect) -> connect.receiver.forever(events::add));
        IP_Port bound = (IP_Port) next(events);
        // A second server on the taken port fails, and its BindException is delivered to then
        // rather than thrown.
        new TCPServer(new KryoSerializer()).start_async(new InetSocketAddress("127.0.0.1", bound.port))
                .then((ThenOnEventAction<Object>) second::add);
        assertTrue(next(second) instanceof BindException);

        try (Socket socket = new Socket("127.0.0.1", bound.port)) {
            // Only a 4-byte length, one above the maximum, is written. The server rejects the
            // frame from the header alone, and the TooLongFrameException reaches the connection's
            // receiver and so lands in events.
            new DataOutputStream(socket.getOutputStream()).writeInt(Constant.MAX_FRAME_LENGTH + 1);
            assertTrue(next(events) instanceof TooLongFrameException);
        }
    }

    @Test
    void kryo_takes_one_object_at_a_time_from_the_callers_streams_and_leaves_them_open() {
        KryoSerializer kryo = new KryoSerializer();
        boolean[] closed = {false};
        // close is overridden only to record whether serialize closed the stream.
        ByteArrayOutputStream out = new ByteArrayOutputStream() {
            @Override
            public void close() {
                closed[0] = true;
            }
        };
        kryo.serialize(new IP_Port("first", 1), out);
        kryo.serialize(new ArrayList<>(List.of("second")), out);
        assertFalse(closed[0]);
        // Both objects come from one stream in order, so each deserialize call consumes only one
        // object's bytes.
        ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());
        assertEquals(new IP_Port("first", 1), kryo.deserialize(in));
        assertEquals(List.of("second"), kryo.deserialize(in));
    }
}
