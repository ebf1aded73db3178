/*
 * Carries SMB2 PDUs over a single QUIC stream through Netty. connect runs in a fixed order and
 * shuts everything down if any step fails: it builds the TLS context, binds a UDP channel on one
 * event loop thread, waits for the handshake, then opens the stream. The stream's pipeline holds a
 * length-field decoder and StreamHandler, which passes each PDU to the listener. The closed flag
 * is shared by close and by ended, which is reached from channel inactivity, input shutdown and
 * pipeline exceptions. Whichever sets the flag first runs shutdown and reports the disconnect. The
 * channel fields are volatile because the connecting thread, sender threads and the event loop all
 * read them.
 */
package net.garnolia.client.transport;

import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.security.GeneralSecurityException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.TrustManagerFactory;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.MultiThreadIoEventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioIoHandler;
import io.netty.channel.socket.ChannelInputShutdownEvent;
import io.netty.channel.socket.nio.NioDatagramChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.quic.Quic;
import io.netty.handler.codec.quic.QuicChannel;
import io.netty.handler.codec.quic.QuicClientCodecBuilder;
import io.netty.handler.codec.quic.QuicSslContext;
import io.netty.handler.codec.quic.QuicSslContextBuilder;
import io.netty.handler.codec.quic.QuicStreamChannel;
import io.netty.handler.codec.quic.QuicStreamType;
import io.netty.handler.ssl.util.InsecureTrustManagerFactory;
import io.netty.util.concurrent.DefaultThreadFactory;
import io.netty.util.concurrent.Future;

import net.garnolia.client.SmbConfig;
import net.garnolia.client.SmbProtocolException;
import net.garnolia.client.util.Hex;
import net.garnolia.client.util.SmbLog;

/**
 * SMB over QUIC [MS-SMB2 2.1], on Netty's QUIC codec.
 *
 * <p>{@link #connect(Listener)} binds a UDP channel, completes the QUIC handshake (TLS 1.3, ALPN
 * {@code smb}) and opens one bidirectional stream. The SNI is {@link SmbConfig#quicServerName()},
 * or the host when none is set. The server certificate is checked against
 * {@link SmbConfig#quicTrustStore()}, or the JDK's default trust when none is set, and not at all
 * when {@link SmbConfig#quicVerifyCertificate()} is false. {@link SmbConfig#connectTimeoutMs()}
 * bounds the handshake.
 *
 * <p>On the stream every SMB2 PDU carries the same 4-byte header as over Direct TCP (see
 * {@link Transport}): a zero type byte and a 24-bit big-endian length. Whole incoming PDUs go to
 * the {@link Listener} on Netty's event loop thread; the disconnect is reported exactly once.
 */
public final class QuicTransport implements SmbTransport {

  /** The ALPN protocol id of SMB over QUIC. */
  private static final String ALPN = "smb";
  /** Receive windows: whole 8 MiB READ responses fit, with room for more in flight. */
  private static final long CONNECTION_WINDOW = 32L << 20;
  /**
   * The stream window applies to the bidirectional stream this client opens; it is half of the
   * connection-wide window.
   */
  private static final long STREAM_WINDOW = 16L << 20;

  private static final SmbLog LOG = SmbLog.of(QuicTransport.class);
  /**
   * Touches Netty when the class is loaded, so a class path without Netty fails in
   * {@link SmbTransports} with its message, and a missing native library fails in connect.
   */
  private static final boolean AVAILABLE = Quic.isAvailable();

  private final String host;
  private final int port;
  private final SmbConfig config;
  /** Set once, by close() or by the end of the stream; whichever sets it reports the disconnect. */
  private final AtomicBoolean closed = new AtomicBoolean();

  /**
   * Each field stays null until connect reaches its step. shutdown never clears them again.
   */
  private volatile EventLoopGroup group;
  private volatile Channel datagram;
  private volatile QuicChannel quic;
  private volatile QuicStreamChannel stream;
  private volatile Listener listener;

  public QuicTransport(String host, int port, SmbConfig config) {
    Transport.checkEndpoint(host, port, config);
    this.host = host;
    this.port = port;
    this.config = config;
  }

  @Override
  public void connect(Listener newListener) throws IOException {
    if (newListener == null) {
      throw new IllegalArgumentException("listener == null");
    }
    // group is set early in connect and never cleared, so an instance connects at most once, even
    // after a failed attempt or a close.
    if (group != null) {
      throw new IOException("transport to " + host + ":" + port + " is already connected");
    }
    if (!AVAILABLE) {
      throw new IOException("SMB over QUIC: Netty's native QUIC library does not load here; it needs"
          + " the netty-codec-native-quic jar of this platform on the class path",
          Quic.unavailabilityCause());
    }
    // The listener is stored before any channel exists, because the QUIC channel's channelInactive
    // handler can reach ended during connect.
    this.listener = newListener;
    // serverName is sent as SNI, and when verification is on it is also the name the certificate
    // must match.
    String serverName = config.quicServerName() != null ? config.quicServerName() : host;
    QuicSslContextBuilder tls = QuicSslContextBuilder.forClient().applicationProtocols(ALPN);
    if (!config.quicVerifyCertificate()) {
      tls.trustManager(InsecureTrustManagerFactory.INSTANCE);
    } else {
      TrustManagerFactory trust;
      try {
        trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null store is the JDK's default trust.
        trust.init(config.quicTrustStore());
      } catch (GeneralSecurityException e) {
        throw new IOException("the QUIC trust store cannot be used", e);
      }
      // The HTTPS endpoint identification makes the TLS engine check the certificate's host names
      // against serverName.
      tls.trustManager(trust).endpointIdentificationAlgorithm("HTTPS");
    }
    QuicSslContext ssl = tls.build();

    // A single event loop thread serves the UDP channel, the QUIC connection and the stream. It is
    // a daemon thread, so it does not keep the JVM running.
    group = new MultiThreadIoEventLoopGroup(1,
        new DefaultThreadFactory("smb3-quic-" + host + ":" + port, true), NioIoHandler.newFactory());
    boolean ok = false;
    try {
      // bind(0) takes an ephemeral local UDP port. The engine provider gives each QUIC connection
      // the SNI name and the server port.
      datagram = new Bootstrap().group(group).channel(NioDatagramChannel.class)
          .handler(new QuicClientCodecBuilder()
              .sslEngineProvider(q -> ssl.newEngine(q.alloc(), serverName, port))
              .initialMaxData(CONNECTION_WINDOW)
              .initialMaxStreamDataBidirectionalLocal(STREAM_WINDOW)
              .build())
          .bind(0).syncUninterruptibly().channel();
      // The handler on the connection itself reports the end of the whole QUIC connection,
      // separately from the stream's own StreamHandler.
      Future<QuicChannel> handshake = QuicChannel.newBootstrap(datagram)
          .handler(new ChannelInboundHandlerAdapter() {
            @Override
            public void channelInactive(ChannelHandlerContext ctx) {
              ended(null);
            }
          })
          .remoteAddress(new InetSocketAddress(host, port))
          .connect();
      // A negative timeout is clamped to zero and then waits without a bound, like zero.
      int timeout = Math.max(0, config.connectTimeoutMs());
      // A timeout of zero waits without a bound, as Socket.connect does.
      if (!handshake.awaitUninterruptibly(timeout == 0 ? Long.MAX_VALUE : timeout,
          TimeUnit.MILLISECONDS)) {
        // The finally block below closes the channels, which ends the handshake.
        throw new SocketTimeoutException("the QUIC handshake with " + host + ":" + port
            + " took longer than " + timeout + " ms");
      }
      // failure passes an IOException cause through unchanged and wraps anything else with this
      // message.
      if (!handshake.isSuccess()) {
        throw failure("the QUIC handshake with " + host + ":" + port + " failed",
            handshake.cause());
      }
      quic = handshake.getNow();
      // The decoder reads the length from offset 1, three bytes, and counts only the bytes after
      // them. A header 00 00 01 00 therefore yields a 260-byte frame with its header kept, which
      // StreamHandler reads. Opening the stream waits without a timeout.
      Future<QuicStreamChannel> opened = quic.newStreamBootstrap()
          .type(QuicStreamType.BIDIRECTIONAL)
          .handler(new ChannelInitializer<QuicStreamChannel>() {
            @Override
            protected void initChannel(QuicStreamChannel ch) {
              // Whole frames: the 24-bit length follows the type byte and counts what follows it.
              ch.pipeline().addLast(
                  new LengthFieldBasedFrameDecoder(Transport.MAX_PDU_SIZE + 4, 1, 3),
                  new StreamHandler());
            }
          })
          .create().awaitUninterruptibly();
      if (!opened.isSuccess()) {
        throw failure("no QUIC stream to " + host + ":" + port, opened.cause());
      }
      // stream is set last. send and isConnected test it, so both treat the transport as
      // unconnected until every step has succeeded.
      stream = opened.getNow();
      ok = true;
    } finally {
      if (!ok) {
        // Any exception above, including the timeout, leaves ok false, so everything opened so far
        // is closed.
        shutdown();
      }
    }
  }

  private static IOException failure(String message, Throwable cause) {
    return cause instanceof IOException ? (IOException) cause : new IOException(message, cause);
  }

  @Override
  public void send(byte[] pdu) throws IOException {
    send(pdu, 0, pdu.length);
  }

  @Override
  public void send(byte[] pdu, int off, int len) throws IOException {
    Transport.checkPdu(pdu, off, len);
    QuicStreamChannel s = stream;
    // A transport that was never connected and one that has ended are rejected alike.
    if (s == null || closed.get()) {
      throw new IOException("transport to " + host + ":" + port + " is not connected");
    }
    if (SmbLog.traceEnabled()) {
      LOG.trace("send {0}:{1} {2} bytes\n{3}", host, port, len, Hex.dump(pdu, off, len, 512));
    }
    // One buffer per frame: writes from several threads queue whole frames, never interleaved.
    ByteBuf frame = s.alloc().buffer(4 + len).writeByte(0).writeMedium(len).writeBytes(pdu, off, len);
    ChannelFuture written = s.writeAndFlush(frame);
    // The event loop must not wait on itself; other senders wait, so a full stream holds them.
    if (!s.eventLoop().inEventLoop() && !written.awaitUninterruptibly().isSuccess()) {
      throw failure("sending to " + host + ":" + port + " failed", written.cause());
    }
  }

  @Override
  public boolean isConnected() {
    QuicStreamChannel s = stream;
    return s != null && s.isActive() && !closed.get();
  }

  @Override
  public String host() {
    return host;
  }

  @Override
  public int port() {
    return port;
  }

  @Override
  public void close() {
    // Only the first close acts. If ended already set the flag, the disconnect has been reported
    // with its cause, and this does nothing.
    if (!closed.compareAndSet(false, true)) {
      return;
    }
    shutdown();
    // A null cause marks the local close for the listener.
    Transport.report(listener, null, host, port);
  }

  /** Closes the stream, the QUIC connection and the UDP channel, then stops the event loop. */
  private void shutdown() {
    // Innermost first: stream, then connection, then UDP channel. Fields that are still null are
    // skipped.
    Channel[] channels = {stream, quic, datagram};
    for (Channel c : channels) {
      if (c != null) {
        c.close();
      }
    }
    EventLoopGroup g = group;
    if (g != null) {
      // Queued after the closes above, so the CONNECTION_CLOSE still goes out.
      g.shutdownGracefully(0, 2, TimeUnit.SECONDS);
    }
  }

  /** The stream or the connection ended: a failure unless {@link #close()} caused it. */
  private void ended(Throwable cause) {
    // The flag makes the first of several end signals the only one reported; the rest, and a later
    // close, do nothing.
    if (closed.compareAndSet(false, true)) {
      if (cause == null) {
        // With no cause given, the end is reported as an EOFException.
        cause = new EOFException(host + ":" + port + " closed the connection");
      }
      LOG.debug("QUIC connection to {0}:{1} ended: {2}", host, port, String.valueOf(cause));
      shutdown();
      Transport.report(listener, cause, host, port);
    }
  }

  /** Takes whole frames from the decoder before it and hands their PDUs to the listener. */
  private final class StreamHandler extends SimpleChannelInboundHandler<ByteBuf> {

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, ByteBuf frame) throws IOException {
      // The decoder ahead of this handler guarantees the whole header and pduLen body bytes are
      // present.
      int type = frame.readUnsignedByte();
      int pduLen = frame.readUnsignedMedium();
      if (type != 0) {
        // Throwing here reaches exceptionCaught, which ends the connection with this exception as
        // the cause.
        throw new SmbProtocolException(String.format(
            "unexpected transport packet type 0x%02X from %s:%d", type, host, port));
      }
      // A frame of zero length carries no PDU and is dropped.
      if (pduLen == 0) {
        return;
      }
      byte[] pdu = new byte[pduLen];
      frame.readBytes(pdu);
      if (SmbLog.traceEnabled()) {
        LOG.trace("recv {0}:{1} {2} bytes\n{3}", host, port, pduLen, Hex.dump(pdu));
      }
      Listener l = listener;
      if (l != null) {
        l.onPacket(pdu);
      }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
      // Any pipeline exception ends the transport and is reported as the cause.
      ended(cause);
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) {
      ended(null);
    }

    /** The server finished its side of the stream: no response comes after that. */
    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object event) {
      // The server's end of its sending side ends the transport right away, before the stream
      // becomes inactive.
      if (event instanceof ChannelInputShutdownEvent) {
        ended(null);
      }
      // The event is passed on so later handlers still see it.
      ctx.fireUserEventTriggered(event);
    }
  }

  @Override
  public String toString() {
    // The state is read live through isConnected, so it changes once the stream ends.
    return "QuicTransport[" + host + ":" + port + (isConnected() ? " connected]" : " closed]");
  }
}
