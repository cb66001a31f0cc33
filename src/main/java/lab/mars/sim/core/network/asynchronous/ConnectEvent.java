/*
 * Describes one accepted connection: the peer's address, the async that receives that peer's
 * messages, and a Sender that writes back to it.
 */
package lab.mars.sim.core.network.asynchronous;

import lab.mars.sim.core.asynchronous.async;
import lab.mars.sim.core.util.IP_Port;

public class ConnectEvent {
    public IP_Port ip_port;
    public final async receiver;
    public final Sender sender;

    public ConnectEvent(IP_Port ip_port, async receiver, Sender sender) {
        this.ip_port = ip_port;
        this.receiver = receiver;
        this.sender = sender;
    }
}
