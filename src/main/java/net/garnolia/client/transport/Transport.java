package net.garnolia.client.transport;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicBoolean;

import net.garnolia.client.SmbConfig;
import net.garnolia.client.SmbProtocolException;
import net.garnolia.client.util.Hex;
import net.garnolia.client.util.SmbLog;

/**
 * TCP transport for SMB2/3 — Direct TCP and, when the port is 139, the NetBIOS
 * session service.
 *
 * <p>Every SMB2 packet is preceded by a 4-byte header: a packet type byte that
 * is zero for a session message, followed by a 24-bit big-endian length. On
 * port 139 the connection first completes a NetBIOS SESSION REQUEST/RESPONSE
 * exchange [RFC 1002]; after that, SMB2 packets use the same framing.
 *
 * <p>This class frames outgoing packets and deframes incoming ones, turning the
 * raw stream into a sequence of whole SMB2 PDUs handed to {@link Listener}. It
 * answers SESSION REQUESTs on the server side, skips KEEP ALIVE packets, and
 * rejects anything else unexpected with {@link SmbProtocolException} rather than
 * desynchronising the stream.
 *
 * <p>{@link #send(byte[])} is thread-safe: a lock serialises the framing so
 * bytes from concurrent senders never interleave, while a single reader thread
 * owns deframing. Sending after {@code close()} throws {@link IOException}; the
 * disconnect is reported through {@link Listener#onDisconnect(Throwable)}.
 */
public final class Transport implements SmbTransport {

  /** Maximum PDU the 24-bit length prefix can express (2^24 - 1 bytes). */
  public static final int MAX_PDU_SIZE = 0x00FF_FFFF;

  private static final SmbLog LOG = SmbLog.of(Transport.class);

  private final String host;
  private final int port;
  private final SmbConfig config;
  /** Non-null only for a server-side transport wrapping an accepted socket. */
  private volatile Socket preAccepted;
  /** True for a listener-accepted socket (answers SESSION REQUESTs). */
  private final boolean serverSide;
  /**
   * Inbound PDU ceiling. On the server side it is derived from the configured
   * read/write/transact limits plus header slack; a client accepts anything the
   * length prefix can express.
   */
  private final int maxInboundPdu;
  /** Serialises framing so concurrent {@link #send(byte[])} calls never interleave. */
  private final Object writeLock = new Object();
  private final AtomicBoolean disconnected = new AtomicBoolean();
  private final AtomicBoolean closed = new AtomicBoolean();

  private volatile Socket socket;
  private volatile InputStream in;
  private volatile OutputStream out;
  private volatile Thread reader;
  private volatile Listener listener;
  /** The read timeout currently set on {@link #socket}; owned by the reader thread. */
  private int currentSoTimeout = -1;

  public Transport(String host, int port, SmbConfig config) {
    checkEndpoint(host, port, config);
    this.host = host;
    this.port = port;
    this.config = config;
    this.serverSide = false;
    this.preAccepted = null;
    // 24-bit lengths can never exceed MAX_PDU_SIZE, so the client-side inbound check never fires.
    this.maxInboundPdu = MAX_PDU_SIZE;
  }

  /**
   * Wraps an already-connected socket accepted by a server. {@link #connect(Listener)}
   * adopts it instead of dialing, so the transport then behaves like a client
   * transport, except that it answers NetBIOS SESSION REQUESTs and enforces an
   * inbound PDU limit.
   */
  public Transport(Socket acceptedSocket, SmbConfig config) throws IOException {
    if (acceptedSocket == null) {
      throw new IllegalArgumentException("socket == null");
    }
    if (config == null) {
      throw new IllegalArgumentException("config == null");
    }
    if (!acceptedSocket.isConnected() || acceptedSocket.isClosed()) {
      throw new IOException("the accepted socket is not connected");
    }
    InetAddress remote = acceptedSocket.getInetAddress();
    // The host is the peer's IP text, used only in messages and thread names.
    this.host = remote == null ? "unknown" : remote.getHostAddress();
    this.port = acceptedSocket.getPort();
    this.config = config;
    this.serverSide = true;
    this.preAccepted = acceptedSocket;
    // A maximal inbound PDU is bounded by the config limits plus header slack,
    // never below 1 MiB and never above what the length prefix can express.
    long maxBody = Math.max(config.maxReadSize(), config.maxWriteSize());
    maxBody = Math.max(maxBody, config.transactBufferSize());
    // Limits of 8 MiB, 8 MiB and 64 KiB give 8 MiB + 64 KiB. Limits of 64 KiB give 128 KiB, raised
    // to 1 MiB. Limits of 16 MiB hit MAX_PDU_SIZE, so the int cast cannot overflow.
    long cap = Math.max(1L << 20, Math.min(maxBody + (64L << 10), MAX_PDU_SIZE));
    this.maxInboundPdu = (int) cap;
  }

  @Override
  public void connect(Listener newListener) throws IOException {
    if (newListener == null) {
      throw new IllegalArgumentException("listener == null");
    }
    // Refuses a second connect while a socket is held.
    if (socket != null) {
      throw new IOException("transport to " + host + ":" + port + " is already connected");
    }
    // Set before the reader starts, so the first packet already finds a listener.
    this.listener = newListener;
    if (preAccepted != null) {
      adoptAcceptedSocket();
    } else if (port == NetbiosSession.PORT) {
      connectNetbios();
    } else {
      openSocket();
    }

    // The reader starts only after any NetBIOS handshake. It never sees the session response
    // bytes, and the socket is non-null when it runs.
    Thread t = new Thread(this::readLoop,
        (serverSide ? "smb3-conn-" : "smb3-reader-") + host + ":" + port);
    // Daemon, so an open connection does not keep the JVM alive.
    t.setDaemon(true);
    this.reader = t;
    t.start();
  }

  /**
   * Opens the port-139 socket and completes the NetBIOS session handshake
   * before the reader thread starts.
   *
   * <p>The called name is derived from the host ({@link NetbiosSession#nameFor});
   * when a literal name is refused as not present ({@code 0x82}) or for lack of
   * a listener ({@code 0x80}), one retry with the wildcard {@code *SMBSERVER}
   * name happens on a fresh socket, since some servers answer the wildcard where
   * literal names fail. The calling name is {@link SmbConfig#workstationName()},
   * or {@code JAVA} when none is configured.
   */
  private void connectNetbios() throws IOException {
    String called = NetbiosSession.nameFor(host);
    String calling = callingName();
    openSocket();
    try {
      NetbiosSession.request(in, out, called, calling);
    } catch (NetbiosSession.NegativeResponseException e) {
      // At most one retry, only for 0x80/0x82, and never when the wildcard was already the called
      // name.
      if (e.isNameProblem() && !NetbiosSession.SMBSERVER.equals(called)) {
        LOG.debug("NetBIOS called name {0} refused by {1} ({2}); retrying as {3}",
            called, host, NetbiosSession.reasonText(e.reason()),
            NetbiosSession.SMBSERVER);
        // The refused connection is not reused; the retry handshakes on a new socket.
        closeSocketQuietly();
        openSocket();
        try {
          NetbiosSession.request(in, out, NetbiosSession.SMBSERVER, calling);
        } catch (IOException second) {
          closeSocketQuietly();
          throw second;
        }
        return;
      }
      closeSocketQuietly();
      throw e;
    } catch (IOException e) {
      closeSocketQuietly();
      throw e;
    }
  }

  private String callingName() {
    String workstation = config.workstationName();
    return workstation == null || workstation.isEmpty() ? "JAVA" : workstation;
  }

  /**
   * Server side: switches an accepted socket from "connected" to
   * "owned by this transport": per-socket tuning and buffered streams. Any
   * failure closes the socket — the accepted socket is never leaked.
   */
  private void adoptAcceptedSocket() throws IOException {
    Socket s = preAccepted;
    // Cleared first so the accepted socket is adopted at most once.
    preAccepted = null;
    boolean ok = false;
    try {
      s.setTcpNoDelay(config.tcpNoDelay());
      if (config.soSndBuf() > 0) {
        s.setSendBufferSize(config.soSndBuf());
      }
      int timeout = Math.max(0, config.socketTimeoutMs());
      s.setSoTimeout(timeout);
      // Recorded so the reader's setSoTimeout can skip redundant calls.
      currentSoTimeout = timeout;
      socket = s;
      in = new BufferedInputStream(s.getInputStream(), 65536);
      out = new BufferedOutputStream(s.getOutputStream(), 8192);
      ok = true;
    } finally {
      if (!ok) {
        // Assigned here too, because the failure may come before the assignment above. The socket
        // is still closed.
        socket = s; // let closeSocketQuietly see it
        closeSocketQuietly();
      }
    }
  }

  /**
   * Server side, port 139: acknowledges a SESSION REQUEST with a POSITIVE
   * RESPONSE so the client proceeds to SMB negotiate.
   */
  private void sendNetbiosPositiveResponse() throws IOException {
    // Snapshot, since close may null the field concurrently.
    OutputStream o = out;
    if (o == null) {
      throw new IOException("transport to " + host + ":" + port + " is closed");
    }
    byte[] response = {
      (byte) NetbiosSession.POSITIVE_RESPONSE, 0, 0, 0
    };
    // Under writeLock so the 4 bytes cannot land inside a frame written by send.
    synchronized (writeLock) {
      o.write(response, 0, response.length);
      o.flush();
    }
  }

  private void openSocket() throws IOException {
    Socket s = new Socket();
    boolean ok = false;
    try {
      if (config.soRcvBuf() > 0) {
        s.setReceiveBufferSize(config.soRcvBuf());
      }
      if (config.soSndBuf() > 0) {
        s.setSendBufferSize(config.soSndBuf());
      }
      s.setTcpNoDelay(config.tcpNoDelay());
      // A negative configured timeout becomes 0, which Socket treats as no timeout.
      s.connect(new InetSocketAddress(host, port), Math.max(0, config.connectTimeoutMs()));
      s.setSoTimeout(Math.max(0, config.socketTimeoutMs()));
      currentSoTimeout = Math.max(0, config.socketTimeoutMs());
      this.socket = s;
      this.in = new BufferedInputStream(s.getInputStream(), 65536);
      this.out = new BufferedOutputStream(s.getOutputStream(), 8192);
      ok = true;
    } finally {
      // A socket that failed to connect or configure is closed, and no field refers to it.
      if (!ok) {
        try {
          s.close();
        } catch (IOException ignore) {
        }
      }
    }
  }

  private void closeSocketQuietly() {
    Socket s = socket;
    // Fields are cleared before the close, so send sees the transport as not connected.
    socket = null;
    in = null;
    out = null;
    currentSoTimeout = -1;
    if (s != null) {
      try {
        s.close();
      } catch (IOException ignore) {
      }
    }
  }

  @Override
  public void send(byte[] pdu) throws IOException {
    send(pdu, 0, pdu.length);
  }

  @Override
  public void send(byte[] pdu, int off, int len) throws IOException {
    checkPdu(pdu, off, len);
    OutputStream o = out;
    if (o == null || closed.get()) {
      throw new IOException("transport to " + host + ":" + port + " is not connected");
    }
    if (SmbLog.traceEnabled()) {
      LOG.trace("send {0}:{1} {2} bytes\n{3}",
          host, port, len, Hex.dump(pdu, off, len, 512));
    }

    // Type byte zero marks a session message, followed by the 24-bit length.
    byte[] framing = new byte[4];
    framing[0] = 0;
    framing[1] = (byte) (len >>> 16);
    framing[2] = (byte) (len >>> 8);
    framing[3] = (byte) len;
    // Header, body and flush all happen under one lock, so each frame reaches the stream
    // contiguously even with concurrent senders.
    synchronized (writeLock) {
      o.write(framing, 0, 4);
      o.write(pdu, off, len);
      o.flush();
    }
  }

  @Override
  public boolean isConnected() {
    Socket s = socket;
    return s != null && s.isConnected() && !s.isClosed() && !closed.get();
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
    // Only the first call acts; later calls return at once.
    if (!closed.compareAndSet(false, true)) {
      return;
    }
    Socket s = socket;
    if (s != null) {
      try {
        s.close(); // unblocks the reader's read()
      } catch (IOException ignore) {
      }
    }
    Thread r = reader;
    // A close from the reader thread itself, such as inside a listener callback, skips the join,
    // which would otherwise wait on itself.
    if (r != null && r != Thread.currentThread()) {
      try {
        // The wait is bounded; close goes on to notify even if the reader has not finished.
        r.join(2000L);
      } catch (InterruptedException ie) {
        Thread.currentThread().interrupt();
      }
    }
    // If the reader had not already reported (it normally does), report a clean
    // local close so callers' cleanup hooks still run.
    notifyDisconnect(null);
  }

  /** Reports disconnect to the listener exactly once. */
  private void notifyDisconnect(Throwable cause) {
    // Whichever of close and the reader gets here first reports. The flag is set even when no
    // listener is registered.
    if (!disconnected.compareAndSet(false, true)) {
      return;
    }
    report(listener, cause, host, port);
  }

  /** Hands the end of the connection to {@code l}, if any; what the callback throws is logged. */
  static void report(Listener l, Throwable cause, String host, int port) {
    if (l == null) {
      return;
    }
    try {
      l.onDisconnect(cause);
    } catch (RuntimeException e) {
      // A misbehaving callback must not take down the disconnect notification
      // path or the calling thread (which may be a caller doing normal close()).
      LOG.warn("listener threw while handling the disconnect of " + host + ":" + port, e);
    }
  }

  /** The checks of a client transport's constructor, shared with {@link QuicTransport}. */
  static void checkEndpoint(String host, int port, SmbConfig config) {
    if (host == null || host.isEmpty()) {
      throw new IllegalArgumentException("host is required");
    }
    if (port <= 0 || port > 0xFFFF) {
      throw new IllegalArgumentException("bad port " + port);
    }
    if (config == null) {
      throw new IllegalArgumentException("config == null");
    }
  }

  /** The checks of a PDU to send, shared with {@link QuicTransport}. */
  static void checkPdu(byte[] pdu, int off, int len) throws SmbProtocolException {
    if (pdu == null) {
      throw new IllegalArgumentException("pdu == null");
    }
    if (off < 0 || len < 0 || off + len > pdu.length) {
      throw new IndexOutOfBoundsException("off=" + off + " len=" + len + " cap=" + pdu.length);
    }
    // MAX_PDU_SIZE is 16777215; anything larger cannot be framed.
    if (len > MAX_PDU_SIZE) {
      throw new SmbProtocolException(
          "PDU of " + len + " bytes exceeds the 24-bit transport length prefix; split the request");
    }
  }

  /**
   * Reads framed packets until the socket closes or errors, handing each whole
   * SMB2 PDU to the listener. The first byte of each packet is awaited with no
   * socket read timeout (an idle-but-open connection must not time out); the
   * rest of the packet is read with the configured timeout, during which a stall
   * signals a dead peer.
   */
  private void readLoop() {
    Throwable cause = null;
    try {
      byte[] len = new byte[4];
      while (!closed.get()) {
        // Block indefinitely for the first byte of the next packet.
        setSoTimeout(0);
        int first = in.read();
        if (first < 0) {
          throw new EOFException(host + ":" + port + " closed the connection");
        }
        // A packet has started; bound stalls while we gather the rest.
        setSoTimeout(Math.max(0, config.socketTimeoutMs()));
        len[0] = (byte) first;
        readFully(len, 1, 3);
        // On the client side a SESSION_REQUEST is not special and fails the type check below.
        int type = first; // first header byte is the packet type (0 for a session message)
        int pduLen = ((len[1] & 0xFF) << 16) | ((len[2] & 0xFF) << 8) | (len[3] & 0xFF);

        if (type == NetbiosSession.KEEP_ALIVE) {
          // Keep-alives normally have length 0. Any body is drained to stay on a packet boundary.
          skipFully(pduLen); // NetBIOS keep-alive: ignored
          continue;
        }
        if (serverSide && type == NetbiosSession.SESSION_REQUEST) {
          // A SESSION REQUEST is two encoded names; anything larger is hostile.
          if (pduLen > 2 * NetbiosSession.ENCODED_NAME_SIZE) {
            // 2 × 34 = 68 bytes is the largest request accepted.
            throw new SmbProtocolException("oversized NetBIOS SESSION REQUEST of "
                + pduLen + " bytes from " + host + ":" + port);
          }
          skipFully(pduLen); // the called/calling names are not used server-side
          sendNetbiosPositiveResponse();
          continue;
        }
        if (type != NetbiosSession.SESSION_MESSAGE) {
          throw new SmbProtocolException(String.format(
              "unexpected transport packet type 0x%02X from %s:%d", type, host, port));
        }
        // This check comes before the limit check, so no array is ever allocated for an empty
        // message.
        if (pduLen == 0) {
          // Zero-length message; nothing to deliver, keep reading.
          continue;
        }
        if (pduLen > maxInboundPdu) {
          // The peer said it would send more than the configured limits allow;
          // refuse to allocate the buffer and drop the connection.
          throw new SmbProtocolException(String.format(
              "%s:%d announced a %d-byte PDU, above the %d-byte inbound limit",
              host, port, pduLen, maxInboundPdu));
        }

        // Allocated only after the limit check above.
        byte[] pdu = new byte[pduLen];
        readFully(pdu, 0, pduLen);
        if (SmbLog.traceEnabled()) {
          LOG.trace("recv {0}:{1} {2} bytes\n{3}",
              host, port, pduLen, Hex.dump(pdu));
        }
        Listener l = listener;
        if (l != null) {
          // Runs on the reader thread. No packet is read while the callback runs, and anything it
          // throws ends the loop and disconnects.
          l.onPacket(pdu);
        }
      }
    } catch (Throwable t) {
      // After close(), the exception from the closed socket is expected, so cause stays null and
      // is reported as a clean close.
      if (!closed.get()) {
        cause = t; // an unexpected end of the stream, not our own close()
      }
    } finally {
      if (cause != null) {
        LOG.debug("reader for {0}:{1} stopping: {2}", host, port, String.valueOf(cause));
        // Marking closed makes later sends fail instead of writing to a dead socket.
        closed.set(true);
        Socket s = socket;
        if (s != null) {
          try {
            s.close();
          } catch (IOException ignore) {
          }
        }
      }
      notifyDisconnect(cause); // null cause = clean local close
    }
  }

  /** Applies a socket read timeout, but only when it actually changes. */
  private void setSoTimeout(int ms) throws IOException {
    // currentSoTimeout is not volatile. After connect, only the reader thread touches it, and the
    // earlier writes in openSocket/adopt happen before Thread.start.
    if (currentSoTimeout == ms) {
      return; // only this reader thread adjusts the timeout
    }
    Socket s = socket;
    if (s == null) {
      throw new IOException("transport to " + host + ":" + port + " is closed");
    }
    s.setSoTimeout(ms);
    currentSoTimeout = ms;
  }

  private void readFully(byte[] buf, int off, int len) throws IOException {
    int total = 0;
    while (total < len) {
      int n = in.read(buf, off + total, len - total);
      if (n < 0) {
        throw new EOFException(host + ":" + port
            + " closed the connection after " + total + " of " + len + " bytes");
      }
      total += n;
    }
  }

  /**
   * The scratch buffer is capped at 512 bytes so a large announced length does not allocate much.
   */
  private void skipFully(int length) throws IOException {
    if (length <= 0) {
      return;
    }
    byte[] trash = new byte[Math.min(length, 512)];
    int remaining = length;
    while (remaining > 0) {
      int n = in.read(trash, 0, Math.min(remaining, trash.length));
      if (n < 0) {
        throw new EOFException(host + ":" + port + " closed the connection mid-packet");
      }
      remaining -= n;
    }
  }

  @Override
  public String toString() {
    return "Transport[" + host + ":" + port
        + (isConnected() ? " connected]" : " closed]");
  }
}
