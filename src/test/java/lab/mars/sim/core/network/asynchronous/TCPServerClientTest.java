package lab.mars.sim.core.network.asynchronous;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import lab.mars.sim.core.asynchronous.action.ThenOnEventAction;
import lab.mars.sim.core.network.serializer.KryoSerializer;
import lab.mars.sim.core.util.IP_Port;
import lab.mars.sim.core.util.SerializableConsumer;

import org.junit.jupiter.api.Test;

class TCPServerClientTest {

    static Object next(BlockingQueue<Object> queue) throws InterruptedException {
        return queue.poll(10, TimeUnit.SECONDS);
    }

    @Test
    void framed_objects_and_lambdas_cross_both_ways_and_a_disconnect_arrives() throws Exception {
        BlockingQueue<Object> serverEvents = new LinkedBlockingQueue<>(), serverReceived = new LinkedBlockingQueue<>();
        BlockingQueue<Object> clientReceived = new LinkedBlockingQueue<>();
        new TCPServer(new KryoSerializer()).start_async(new InetSocketAddress("127.0.0.1", 0))
                .then((ThenOnEventAction<IP_Port>) serverEvents::add)
                .forever((ConnectEvent connect) -> {
                    serverEvents.add(connect);
                    connect.receiver.forever(serverReceived::add);
                });
        IP_Port bound = (IP_Port) next(serverEvents);

        TCPClient client = new TCPClient(new KryoSerializer());
        client.connectAsync("127.0.0.1", bound.port).forever(clientReceived::add);
        assertEquals(true, next(clientReceived));
        ConnectEvent connect = (ConnectEvent) next(serverEvents);
        assertEquals("127.0.0.1", connect.ip_port.ip);

        client.write(new IP_Port("from client", 1));
        assertEquals(new IP_Port("from client", 1), next(serverReceived));
        connect.sender.send(new ArrayList<>(List.of("from", "server")));
        assertEquals(List.of("from", "server"), next(clientReceived));

        // a lambda with what it captured runs on the other side
        String word = "ran on the server";
        client.write((SerializableConsumer<List<String>>) list -> list.add(word));
        List<String> serverList = new ArrayList<>();
        ((SerializableConsumer<List<String>>) next(serverReceived)).accept(serverList);
        assertEquals(List.of(word), serverList);

        client.close();
        assertTrue(next(serverReceived) instanceof DisconnectEvent);
    }
}
