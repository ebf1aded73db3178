// Stand-in for an SMB-over-QUIC server, for the tests only: Samba has no QUIC. It accepts QUIC
// connections (ALPN "smb") on UDP <host>:443 and relays each bidirectional stream byte for byte to a
// TCP connection to the standalone smbd on <host>:445, both ways. It knows nothing of SMB.
//
//   java -cp <the project's Maven class path> stubs/QuicRelay.java <cert.pem> <key.pem> <host>
//
// It prints "listening" once it is bound, and runs until it is killed.

import java.io.File;
import java.util.concurrent.TimeUnit;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.MultiThreadIoEventLoopGroup;
import io.netty.channel.nio.NioIoHandler;
import io.netty.channel.socket.nio.NioDatagramChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.quic.InsecureQuicTokenHandler;
import io.netty.handler.codec.quic.QuicServerCodecBuilder;
import io.netty.handler.codec.quic.QuicSslContext;
import io.netty.handler.codec.quic.QuicSslContextBuilder;
import io.netty.handler.codec.quic.QuicStreamChannel;

public final class QuicRelay {

    private static final int QUIC_PORT = 443;
    private static final int SMB_PORT = 445;

    public static void main(String[] args) throws Exception {
        if (args.length != 3) {
            System.err.println("usage: QuicRelay <cert.pem> <key.pem> <host>");
            System.exit(2);
        }
        String host = args[2];
        EventLoopGroup group = new MultiThreadIoEventLoopGroup(1, NioIoHandler.newFactory());
        QuicSslContext ssl = QuicSslContextBuilder.forServer(new File(args[1]), null, new File(args[0]))
                .applicationProtocols("smb").build();
        Channel udp = new Bootstrap().group(group).channel(NioDatagramChannel.class)
                .handler(new QuicServerCodecBuilder().sslContext(ssl)
                        .maxIdleTimeout(10, TimeUnit.MINUTES)
                        .initialMaxData(32 << 20)
                        .initialMaxStreamDataBidirectionalRemote(16 << 20)
                        .initialMaxStreamDataBidirectionalLocal(16 << 20)
                        .initialMaxStreamsBidirectional(16)
                        .tokenHandler(InsecureQuicTokenHandler.INSTANCE)
                        // Nothing per connection: the streams carry the data.
                        .handler(new ChannelInitializer<Channel>() {
                            @Override
                            protected void initChannel(Channel connection) {
                            }
                        })
                        .streamHandler(new ChannelInitializer<QuicStreamChannel>() {
                            @Override
                            protected void initChannel(QuicStreamChannel stream) {
                                relay(stream, host);
                            }
                        })
                        .build())
                .bind(host, QUIC_PORT).sync().channel();
        System.out.println("listening on udp " + host + ":" + QUIC_PORT);
        udp.closeFuture().sync();
    }

    /** Holds the stream's bytes until its TCP connection to smbd is up, then copies both ways. */
    private static void relay(QuicStreamChannel stream, String host) {
        stream.config().setAutoRead(false);
        new Bootstrap().group(stream.eventLoop()).channel(NioSocketChannel.class)
                .handler(new Copy(stream))
                .connect(host, SMB_PORT)
                .addListener((ChannelFutureListener) tcp -> {
                    if (!tcp.isSuccess()) {
                        stream.close();
                        return;
                    }
                    stream.pipeline().addLast(new Copy(tcp.channel()));
                    stream.config().setAutoRead(true);
                });
    }

    /** Writes what one side reads to the other, and closes the other when this one closes. */
    private static final class Copy extends ChannelInboundHandlerAdapter {
        private final Channel other;

        Copy(Channel other) {
            this.other = other;
        }

        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) {
            other.writeAndFlush(msg);
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) {
            other.close();
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
            ctx.close();
        }
    }
}
