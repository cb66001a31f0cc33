/*
 * Keeps one sender per known peer. Entries come from peers that connect to the local TCP server
 * and from outgoing connections made for each discovery. The async returned by start_async first
 * yields the listening port, then a ReceiveEvent for every ordinary message from any peer.
 * Disconnects drop the peer, errors are only logged, and once enough peers are registered the
 * start async receives true exactly once.
 */
package lab.mars.sim.core.network.p2p.multicast;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import lab.mars.sim.core.asynchronous.async;
import lab.mars.sim.core.network.asynchronous.ConnectEvent;
import lab.mars.sim.core.network.asynchronous.DisconnectEvent;
import lab.mars.sim.core.network.asynchronous.Sender;
import lab.mars.sim.core.network.asynchronous.TCPClient;
import lab.mars.sim.core.network.asynchronous.TCPServer;
import lab.mars.sim.core.network.serializer.KryoSerializer;
import lab.mars.sim.core.util.IP_Port;
import lab.mars.sim.core.util.Return;

import org.jctools.maps.NonBlockingHashMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TCPConnectionPool {

    protected static final Logger log = LoggerFactory.getLogger(TCPConnectionPool.class);

    private KryoSerializer kryo = new KryoSerializer();

    private TCPServer server;

    private Map<IP_Port, Sender> clusters = new NonBlockingHashMap<>();

    private Map<IP_Port, Sender> readonly_clusters;

    private final async a_listener;

    private final async a_start;
    
    private AtomicBoolean finishConnect = new AtomicBoolean(false);

    private final int port;

    private final int await;

    /**
     * config[0] is the listen port (0 when absent) and config[1] the cluster size including this
     * node, so config[1] - 1 peers are awaited; with no second value one peer is awaited.
     */
    public TCPConnectionPool(async a_start, Object... config) {
        this.readonly_clusters = Collections.unmodifiableMap(clusters);
        this.port = config != null && config.length >= 1 ? (int) config[0] : 0;
        this.await = config != null && config.length >= 2 ? (int) config[1] - 1 : 1;
        this.a_start = a_start;
        a_listener = async.deferred();
    }

    public Set<IP_Port> clusters() {
        return readonly_clusters.keySet();
    }

    @SuppressWarnings("unchecked")
    public async start_async() {
        server = new TCPServer(kryo);
        // wait until listening of the tcp server started
        server.start_async(port)
        .then((IP_Port ip_port) -> {
            a_listener.recv(ip_port.port);
        })
        // wait until new connection to the tcp server established
        .loop((ConnectEvent client) -> {

            // An accepted connection's first message is the connecting peer's own address, which
            // becomes its key and its source address for every later message.
            client.receiver.then((IP_Port server_ip_port) -> {
                // accept a client connection
                if (log.isInfoEnabled()) {
                    log.info("accept client connection from" + server_ip_port);
                }
                clusters.put(server_ip_port, client.sender);
                client.ip_port = server_ip_port;
                checkFinishAwait();
            })
            .forever(msg -> recv(msg, client.ip_port));

            return Return.NotFinish;
        });

        return a_listener;
    }

    public void accept(MulticastDiscovery.Discovery discovery, IP_Port this_addr) {
        final TCPClient client = new TCPClient(kryo);
        IP_Port remote_addr = discovery.ip_port;
        // connect to the server's port
        client.connectAsync(remote_addr.ip, remote_addr.port).then((Boolean success) -> {
            if (log.isInfoEnabled()) {
                if (success) {
                    log.info("successfully connect to " + remote_addr);
                } else {
                    log.info("fail to connect to " + remote_addr);
                }
            }
            // a peer that could not be reached is not part of the cluster
            if (!success) return;
            // The first message on an outgoing connection is this node's address, which the remote
            // side stores as the key for this connection.
            client.write(this_addr);
            // When two nodes discover each other both connect, and the later put for the same
            // address replaces the earlier sender.
            clusters.put(remote_addr, client::write);
            checkFinishAwait();
        }).forever(msg -> recv(msg, remote_addr));
    }

    private void checkFinishAwait() {
        // The plain get skips the CAS after the start, and compareAndSet lets only one thread
        // deliver true when several reach the threshold together; a later disconnect does not
        // reset it.
        if (!finishConnect.get() && clusters.size() >= await && finishConnect.compareAndSet(false, true)) {
            if (log.isInfoEnabled()) {
                log.info(await + " node connected. finish start.");
            }
            a_start.recv(true);
        }
    }

    @SuppressWarnings("unchecked")
    private void recv(Object msg, IP_Port from) {
        if (msg instanceof DisconnectEvent) {
            if (log.isInfoEnabled()) {
                log.info(from + " disconnected");
            }
            clusters.remove(from);
        } else if (msg instanceof Throwable) {
            if (log.isInfoEnabled()) {
                log.info(from + " " + ((Throwable) msg).getMessage());
            }
        } else {
            // Any other message is handed to the listener async returned by start_async.
            a_listener.recv(new ReceiveEvent<Object>(msg, from));
        }
    }

    public void send(IP_Port ip_port, Object action) {
        Sender sender = clusters.get(ip_port);
        if (sender != null) {
            sender.send(action);
        } else {
            // An address that was never connected, failed to connect or has disconnected makes
            // send throw instead of queueing.
            throw new RuntimeException("destination not existed!");
        }
    }

}
