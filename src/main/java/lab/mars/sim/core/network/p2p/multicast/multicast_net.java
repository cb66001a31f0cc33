/*
 * A network of nodes that find each other by multicast and exchange serialized lambdas over TCP.
 * Every message is a SerializableConsumer<multicast_net> that the receiving node runs against its
 * own instance. A request that needs an answer registers a deferred async in AsyncIndexMap and
 * ships its id. The remote lambda then sends back another lambda that delivers the result to that
 * async by id and frees the id. Known contacts, local or remote, are kept in a concurrent map
 * keyed by object id.
 */
package lab.mars.sim.core.network.p2p.multicast;

import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import lab.mars.sim.core.asynchronous.async;
import lab.mars.sim.core.callable;
import lab.mars.sim.core.net;
import lab.mars.sim.core.network.contact;
import lab.mars.sim.core.object;
import lab.mars.sim.core.sim;
import lab.mars.sim.core.util.IP_Port;
import lab.mars.sim.core.util.SerializableConsumer;
import lab.mars.sim.core.util.SerializableFunction;
import lab.mars.sim.core.util.SerializableSupplier;

import org.jctools.maps.NonBlockingHashMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
* multicast discovery
 */
public class multicast_net extends net {
   
    protected static final Logger log = LoggerFactory.getLogger(multicast_net.class);

    /**
     * Set when discovery reports the local address, after the TCP server is listening; null until
     * then.
     */
    private IP_Port this_addr;

    private Map<object.id, contact> contacts;

    private AsyncIndexMap async_idx_map;

    private MulticastDiscovery multicastDiscovery;
    
    private TCPConnectionPool connectionPool;

    public multicast_net(net.id id) {
        super(id);
        async_idx_map = new AsyncIndexMap();
        contacts = new NonBlockingHashMap<>();
    }
    
    public IP_Port this_addr() {
        return this_addr;
    }

    @Override
    public contact find(object.id object_id) {
        return contacts.get(object_id);
    }

    public static Function<Set<IP_Port>, IP_Port> select(Function<Set<IP_Port>, IP_Port> o) {
        return o;
    }

    /**
     * Returns the first address in the set's iteration order other than this node, or this node
     * when no other peer is connected.
     */
    public final Function<Set<IP_Port>, IP_Port> random_remote = clusters -> {
        for (IP_Port cluster : clusters) {
            if (!cluster.equals(this_addr())) {
                return cluster;
            }
        }
        return this_addr();
    };

    @SuppressWarnings("unchecked")
    @Override
    public async start(Object... config) {

        // The connection pool completes this with true once the awaited number of peers are
        // connected, not when listening starts.
        final async a_net = async.deferred();
        connectionPool = new TCPConnectionPool(a_net, config);
        // first start connection pool
        connectionPool.start_async().then((Integer listen_port) -> {
            // secondly, start discovery pool
            multicastDiscovery = new MulticastDiscovery();
            // Discovery starts only after the TCP server listens, because its announcement carries
            // the listen port.
            multicastDiscovery.start(listen_port).then((String chosen_addr) -> {
                this_addr = new IP_Port(chosen_addr, listen_port.intValue());
                if (log.isInfoEnabled()) {
                    log.info("start@" + this_addr);
                }
            }).forever((MulticastDiscovery.Discovery discovery) -> {             
                // skip the discovery of self
                if (!discovery.ip_port.equals(this_addr)) {
                    // Every other announcement opens an outgoing connection, even to a peer
                    // already connected through the server side.
                    connectionPool.accept(discovery, this_addr);
                }
            });
        }).forever((ReceiveEvent<SerializableConsumer<multicast_net>> re) -> recv(re.msg));

        return a_net;
    }

    @Override
    public async stop() {
        // todo
        return null;
    }
    
    public Set<IP_Port> clusters() {
        return connectionPool.clusters();
    }

    @SuppressWarnings("unchecked")
    @Override
    public <ReturnType> ReturnType add(SerializableSupplier<? extends object> _object, Object... config) {
        // Without config the object is added to sim.local_net and wrapped with this node's
        // address, and the contact itself is returned. With config[0], given as an address or as a
        // selector applied to the current peers, a pending async is returned instead.
        if (config == null || config.length == 0) {
            // add to local
            contact l_c = (contact) sim.local_net.add(_object);
            contact c = new multicast_contact(l_c.object_id, id, this_addr);
            contacts.put(c.object_id, c);
            return (ReturnType) c;
        } else { // add to remote
            final IP_Port remote_addr;
            if (config[0] instanceof Function) {
                Function<Set<IP_Port>, IP_Port> server_addr_selector = (Function<Set<IP_Port>, IP_Port>) config[0];
                remote_addr = server_addr_selector.apply(connectionPool.clusters());
            } else {
                remote_addr = (IP_Port) config[0];
            }
            if (remote_addr.equals(this_addr)) { // add to self  
                // A remote add aimed at this node recurses without config and wraps the contact in
                // an instant async, so this path always yields an async.
                return (ReturnType) async.instant((contact) add(_object));
            } else { // send to remote
                async pending = async.deferred();
                long async_id = async_idx_map.assign_id(pending);
                // Copied to a local so the shipped lambda captures only the address value and not
                // this network object.
                IP_Port this_addr = this.this_addr;
                // On the remote node the object is added there, then a reply lambda runs back here
                // that records the new contact, completes the pending async and frees its id.
                send(remote_addr, remote_net -> {
                    contact c1 = (contact) remote_net.add(_object);
                    remote_net.send(this_addr, (this_net)-> {
                        this_net.recv_remote_add(c1);
                        // return remote added contact to sender and to get async back
                        this_net.recv_async_return(async_id, c1);
                        this_net.remove_async(async_id);
                    });
                });
                return (ReturnType) pending;
            }
        }
    }
    
    private void recv_remote_add(contact c) {
        contacts.put(c.object_id, c);
    }
    @SuppressWarnings("unchecked")
    @Override
    public <ReturnType> ReturnType remove(contact contact) {
        multicast_contact m_contact = (multicast_contact) contact;
        // Local removal only drops the contact from this map and returns a Boolean; sim.local_net
        // is not called.
        if (m_contact.server_addr.equals(this_addr)) { // remove from local
            return (ReturnType) Boolean.valueOf(contacts.remove(contact.object_id) != null);
        } else { // remove from remote
            async pending = async.deferred();
            long async_id = async_idx_map.assign_id(pending);
            IP_Port remote_addr = m_contact.server_addr;
            IP_Port this_addr = this.this_addr;
            send(remote_addr, remote_net -> {
                // On its own node the contact's server_addr matches, so remote_net.remove takes
                // the local branch and returns a plain Boolean.
                Boolean result = (Boolean) remote_net.remove(m_contact);
                remote_net.send(this_addr, (this_net)-> {
                    // if result removed from remote, then remove the contact from here
                    if (result) {
                        this_net.recv_remote_remove(m_contact);
                    }
                    this_net.recv_async_return(async_id, result);
                    this_net.remove_async(async_id);
                });
            });
            return (ReturnType) pending;
        }
    }
    
    private void recv_remote_remove(contact c) {
        contacts.remove(c.object_id);
    }

    private void send(IP_Port addr, SerializableConsumer<multicast_net> action) {
        connectionPool.send(addr, action);
    }

    /**
     * Runs a lambda received from a peer against this node; since the lambdas are written in this
     * class they can call its private methods.
     */
    private void recv(SerializableConsumer<multicast_net> remote) {
        remote.accept(this);
    }

    private void recv_async_return(long async_id, Object returned) {
        // Requires the id to still be registered, so remove_async must come after the last
        // delivery.
        async_idx_map.get(async_id).recv(returned);
    }

    private void remove_async(long async_id) {
        async_idx_map.remove(async_id);
    }

    /**
     * The object is looked up by id on the remote node and the consumer runs there; nothing is
     * sent back.
     */
    public void send_call_request(IP_Port remote_addr, object.id object_id, SerializableConsumer<callable> call) {
        send(remote_addr, remote_net -> {
            contact c = remote_net.find(object_id);
            call.accept(c);
        });
    }

    @SuppressWarnings("unchecked")
    public <ReturnType> ReturnType send_call_request(IP_Port remote_addr, object.id object_id, SerializableFunction<callable, ReturnType> call) {
        async pending = async.deferred();
        long async_id = async_idx_map.assign_id(pending);
        IP_Port this_addr = this.this_addr;
        send(remote_addr, remote_net -> {
            contact c = remote_net.find(object_id);
            Object returned = call.apply(c);
            // An object.exec_async result is awaited first, and its final value is then handled
            // the same way as a direct result.
            if (returned instanceof object.exec_async) {
                object.exec_async ea_returned = (object.exec_async) returned;
                ea_returned.then(e_returned -> {
                    if (e_returned instanceof async) {
                        remote_net.async_object_respond(async_id, this_addr, (async) e_returned);
                    } else {
                        remote_net.sync_object_respond(async_id, this_addr, e_returned);
                    }
                });
            } else {
                // An async result streams each event back under the same id and frees the id only
                // when it ends; any other value is sent once and the id freed with it.
                if (returned instanceof async) {
                    remote_net.async_object_respond(async_id, this_addr, (async) returned);
                } else {
                    remote_net.sync_object_respond(async_id, this_addr, returned);
                }
            }
        });
        return (ReturnType) pending;
    }

    private void sync_object_respond(long async_id, IP_Port remote_addr, Object returned) {
        send(remote_addr, remote_net -> {
            remote_net.recv_async_return(async_id, returned);
            remote_net.remove_async(async_id);
        });
    }

    private void async_object_respond(long async_id, IP_Port remote_addr, async a_returned) {
        a_returned.forever(event -> send(remote_addr, remote_net -> remote_net.recv_async_return(async_id, event)))
                .whenEnd(() -> send(remote_addr, remote_net -> remote_net.remove_async(async_id)));
    }

}
