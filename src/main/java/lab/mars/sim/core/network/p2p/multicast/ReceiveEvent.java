/*
 * Pairs a message read from a peer connection with the peer address it came from.
 */
package lab.mars.sim.core.network.p2p.multicast;

import lab.mars.sim.core.util.IP_Port;

public class ReceiveEvent<T> {

    public final T msg;
    public final IP_Port from;

    public ReceiveEvent(T msg, IP_Port from) {
        this.msg = msg;
        this.from = from;
    }
}
