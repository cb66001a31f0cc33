/*
 * TCPServer supplies it as a lambda that serializes an object and writes it to one connection.
 */
package lab.mars.sim.core.network.asynchronous;

/**
 * functional interface that receives data for sending out.
 * <b>Note: </b> the interface is not required to be implemented as serializable.
 */

public interface Sender {
    void send(Object data);
}
