/*
 * Listens for TCP connections with Netty and reports them through two levels of async. The async
 * returned by start_async gets the bind result, then one ConnectEvent per accepted connection.
 * Each connection has its own async, carried in that event, which receives its decoded messages, a
 * disconnect marker and pipeline errors. Replies go through the event's Sender, which serializes
 * with the same SerialDeserializer and writes a length-prefixed frame to that connection only.
 */
package lab.mars.sim.core.network.asynchronous;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.LengthFieldPrepender;

import java.net.InetSocketAddress;

import lab.mars.sim.core.asynchronous.async;
import lab.mars.sim.core.network.serializer.SerialDeserializer;
import lab.mars.sim.core.util.Constant;
import lab.mars.sim.core.util.IP_Port;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TCPServer {

    protected static final Logger log = LoggerFactory.getLogger(TCPServer.class);

    private final SerialDeserializer serializer;

    public TCPServer(SerialDeserializer serializer) {
        this.serializer = serializer;
    }

    public async start_async(int port) {
        // Binds on the wildcard address at the given port; with port 0 the system picks a free
        // port, and the success IP_Port shows which one.
        return start_async(new InetSocketAddress(port));
    }

    public async start_async(InetSocketAddress addr) {
        final async a_server = async.deferred();

        ServerBootstrap b = new ServerBootstrap();
        // The boss group accepts connections and the worker group runs their I/O; both come from
        // Constant and are shared with TCPClient, and SO_BACKLOG 1000 bounds the queue of pending
        // accepts.
        b.group(Constant.bossGroup, Constant.workerGroup)
                .channel(NioServerSocketChannel.class)
                .localAddress(addr)
                .option(ChannelOption.SO_BACKLOG, 1000)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    public void initChannel(SocketChannel ch) throws Exception {
                        // Uses the same 4-byte length framing as TCPClient, so the two ends can
                        // talk to each other.
                        ch.pipeline()
                                .addLast(new LengthFieldBasedFrameDecoder(Constant.MAX_FRAME_LENGTH, 0, 4, 0, 4))
                                .addLast(new LengthFieldPrepender(4))
                                .addLast(new SimpleChannelInboundHandler<ByteBuf>() {
                                    // initChannel runs once per accepted channel, so each
                                    // connection gets its own handler and a_child, which keeps one
                                    // connection's messages apart from another's.
                                    private async a_child = async.deferred();

                                    @Override
                                    protected void channelRead0(ChannelHandlerContext ctx, ByteBuf msg) throws Exception {
                                        ByteBufInputStream in = new ByteBufInputStream(msg);
                                        a_child.recv(serializer.deserialize(in));
                                    }

                                    @Override
                                    public void channelActive(ChannelHandlerContext ctx) throws Exception {
                                        // In Netty, channelActive fires before the first
                                        // channelRead0 on a channel, so this ConnectEvent reaches
                                        // a_server before that connection's first message reaches
                                        // a_child.
                                        a_server.recv(new ConnectEvent(
                                                new IP_Port((InetSocketAddress) ctx.channel().remoteAddress()),
                                                a_child, data -> {
                                            // The lambda captures this connection's ctx, so each
                                            // send reaches only this client; every call serializes
                                            // into a fresh unpooled buffer.
                                            ByteBufOutputStream out = new ByteBufOutputStream(Unpooled.buffer());
                                            serializer.serialize(data, out);
                                            ctx.writeAndFlush(out.buffer());
                                        })
                                        );
                                    }

                                    @Override
                                    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
                                        a_child.recv(Constant.DISCONNECT_EVENT);
                                    }

                                    @Override
                                    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
                                        a_child.recv(cause);
                                    }
                                });
                    }
                });

        // a failed bind hands its cause on instead of the bound address
        b.bind().addListener(channelFuture -> {
            // On success, the IP_Port is read from the bound channel, so it holds the real port
            // even when 0 was asked for.
            if (!channelFuture.isSuccess()) a_server.recv(channelFuture.cause());
            else a_server.recv(new IP_Port((InetSocketAddress) ((ChannelFuture) channelFuture).channel().localAddress()));
        });

        return a_server;
    }
}
