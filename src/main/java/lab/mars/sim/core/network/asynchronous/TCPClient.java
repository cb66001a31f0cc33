/*
 * Opens one outgoing TCP connection with Netty and reports everything that happens on it to a
 * single deferred async. Frames carry a four-byte length prefix, and payloads pass through the
 * given SerialDeserializer in both directions. The connected Channel is stored so that write and
 * close can reach it later. connectAsync must have completed before write is called, because write
 * uses the channel without a null check.
 */
package lab.mars.sim.core.network.asynchronous;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.LengthFieldPrepender;

import lab.mars.sim.core.asynchronous.async;
import lab.mars.sim.core.network.serializer.SerialDeserializer;
import lab.mars.sim.core.util.Constant;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TCPClient {

    protected final static Logger log = LoggerFactory.getLogger(TCPClient.class);

    private Channel channel;
    private final SerialDeserializer serializer;

    public TCPClient(SerialDeserializer serializer) {
        this.serializer = serializer;
    }

    /**
     * The returned async gets a Boolean with the connect outcome, plus each deserialized message,
     * Constant.DISCONNECT_EVENT when the channel goes inactive, and any Throwable raised in the
     * pipeline.
     */
    public async connectAsync(String host, int port) {
        final async a_client = async.deferred();

        Bootstrap bootstrap = new Bootstrap();
        bootstrap.group(Constant.workerGroup).channel(NioSocketChannel.class)
                .handler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) throws Exception {
                        // Inbound, a 4-byte length field at offset 0 is stripped and only the body
                        // goes on, and frames over Constant.MAX_FRAME_LENGTH are rejected;
                        // outbound, the prepender adds the matching header, so a 10-byte payload
                        // leaves as 14 bytes.
                        ch.pipeline()
                                .addLast(new LengthFieldBasedFrameDecoder(Constant.MAX_FRAME_LENGTH, 0, 4, 0, 4))
                                .addLast(new LengthFieldPrepender(4))
                                .addLast(new SimpleChannelInboundHandler<ByteBuf>() {
                                    @Override
                                    protected void channelRead0(ChannelHandlerContext ctx, ByteBuf msg) throws Exception {
                                        ByteBufInputStream in = new ByteBufInputStream(msg);
                                        // Each complete frame body becomes one object;
                                        // SimpleChannelInboundHandler releases msg after this
                                        // returns, so deserialize has to finish reading it here.
                                        a_client.recv(serializer.deserialize(in));
                                    }

                                    @Override
                                    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
                                        a_client.recv(Constant.DISCONNECT_EVENT);
                                    }

                                    @Override
                                    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
                                        a_client.recv(cause);
                                    }
                                });
                    }
                });

        bootstrap.connect(host, port).addListener(future -> {
            // The channel is stored even when the connect failed; the Boolean sent next tells the
            // caller whether it can be used.
            channel = ((ChannelFuture) future).channel();
            a_client.recv(future.isSuccess());
        });

        return a_client;
    }

    public void write(Object data) {
        ByteBufOutputStream out = new ByteBufOutputStream(Unpooled.buffer());
        serializer.serialize(data, out);
        // One serialized object is written as one frame, and the prepender adds its length header.
        channel.writeAndFlush(out.buffer());
    }

    public void close() {
        // The null check lets close run before any connect attempt has set the channel.
        if (channel != null) {
            channel.close();
        }
    }
}
