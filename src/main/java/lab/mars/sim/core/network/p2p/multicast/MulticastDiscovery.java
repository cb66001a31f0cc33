/*
 * Finds peers on the local network by UDP multicast. A node binds the shared group port on its
 * first non-loopback, multicast-capable IPv4 interface, joins the group and announces its TCP
 * listening port as a four-byte int. The returned async first receives the chosen local address
 * string. After that it receives one Discovery per datagram read, holding the sender's host and
 * announced port. Setup failures are printed and end the stream of events.
 */
package lab.mars.sim.core.network.p2p.multicast;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOption;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.socket.DatagramChannel;
import io.netty.channel.socket.DatagramPacket;
import io.netty.channel.socket.InternetProtocolFamily;
import io.netty.channel.socket.nio.NioDatagramChannel;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

import lab.mars.sim.core.asynchronous.async;
import lab.mars.sim.core.util.Constant;
import lab.mars.sim.core.util.IP_Port;

public class MulticastDiscovery {

    public final static String group = "230.1.2.3";
    public final static int port = 12345;

    /**
     * Returns the first IPv4 address of the first interface that has a hardware address, is not
     * loopback and supports multicast; when none matches it returns null, and start's catch block
     * reports the resulting exception.
     */
    private InetAddress localPhysicalIPv4Addr() throws SocketException {
        Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
        for (; nis.hasMoreElements();) {
            NetworkInterface ni = nis.nextElement();
            if (ni.getHardwareAddress() != null && !ni.isLoopback() && ni.supportsMulticast()) {
                Enumeration<InetAddress> addrs = ni.getInetAddresses();
                for (; addrs.hasMoreElements();) {
                    InetAddress addr = addrs.nextElement();
                    if (addr instanceof Inet4Address) {
                        return addr;
                    }
                }
            }
        }
        return null;
    }

    public static class Discovery {

        public final IP_Port ip_port;

        public Discovery(IP_Port ip_port) {
            this.ip_port = ip_port;
        }
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    public async start(int tcp_port) {
        final async a_discovery = async.deferred();
        try {
            InetAddress localInetAddr = localPhysicalIPv4Addr();
            // Sent before binding, so the local address is always the first event, ahead of any
            // Discovery.
            a_discovery.recv(localInetAddr.getHostAddress());
            NetworkInterface nif = NetworkInterface.getByInetAddress(localInetAddr);
            // SO_REUSEADDR lets several nodes on one host bind the same group port, and
            // IP_MULTICAST_IF sends traffic out of the chosen interface.
            Bootstrap bootstrap = new Bootstrap()
                    .group(Constant.workerGroup)
                    .channelFactory(() -> new NioDatagramChannel(InternetProtocolFamily.IPv4))
                    .localAddress(port)
                    .option(ChannelOption.IP_MULTICAST_IF, nif)
                    .option(ChannelOption.SO_REUSEADDR, true)
                    .handler(new SimpleChannelInboundHandler<DatagramPacket>() {

                        @Override
                        public void channelRead0(ChannelHandlerContext ctx, DatagramPacket msg) throws Exception {
                            // The datagram's first four bytes are read as the announced TCP port
                            // and paired with the packet's source host.
                            a_discovery.recv(new Discovery(new IP_Port(msg.sender().getHostString(), msg.content().readInt())));
                        }

                    });
            DatagramChannel channel = (DatagramChannel) bootstrap.bind().sync().channel();
            InetSocketAddress groupAddress = new InetSocketAddress(group, port);
            channel.joinGroup(groupAddress, nif).sync();
            // Announced once, after the join completes; a node that starts later is found when its
            // own announcement arrives here.
            channel.writeAndFlush(new DatagramPacket(Unpooled.copyInt(tcp_port), groupAddress));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return a_discovery;
    }
}
