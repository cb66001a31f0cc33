/*
 * Host-and-port value whose equality, hash and ordering all use its "ip:port" text, built once and
 * cached by toString. Two forms of one host, such as a name and its numeric address, are therefore
 * unequal.
 */
package lab.mars.sim.core.util;

import java.net.InetSocketAddress;

public class IP_Port implements Comparable<IP_Port> {

    public final String ip;
    public final int port;
    private String representation = null;

    public IP_Port(String ip, int port) {
        this.ip = ip;
        this.port = port;
    }

    public IP_Port(InetSocketAddress addr) {
        // getHostString gives the name or literal the address was made with, without a reverse
        // lookup.
        this.ip = addr.getHostString();
        this.port = addr.getPort();
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        IP_Port ip_port = (IP_Port) o;
        this.representation = this.toString();

        return representation != null ? representation.equals(ip_port.toString()) : ip_port.toString() == null;
    }

    @Override
    public int hashCode() {
        this.representation = this.toString();
        return representation != null ? representation.hashCode() : 0;
    }

    @Override
    public int compareTo(IP_Port o2) {
        this.representation = this.toString();
        // Plain text order, so "a:10" comes before "a:9".
        return representation.compareTo(o2.toString());
    }

    @Override
    public String toString() {
        if (representation == null) {
            this.representation = ip + ":" + port;
        }
        return representation;
    }
}
