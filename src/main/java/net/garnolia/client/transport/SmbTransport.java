/*
 * Declares what every SMB transport provides: connect with a listener first, then send unframed
 * PDUs, and close, after which the listener receives onDisconnect. host and port report the
 * endpoint.
 */
package net.garnolia.client.transport;

import java.io.IOException;

/**
 * A connection that carries whole SMB2 PDUs. Incoming PDUs are handed to the {@link Listener}
 * given to {@link #connect(Listener)}, on the transport's own reader thread.
 */
public interface SmbTransport extends AutoCloseable {

  /** Receives incoming PDUs and the end of the connection. */
  interface Listener {
    /** One whole SMB2 PDU, without its transport framing. */
    void onPacket(byte[] pdu);

    /** The connection ended: {@code cause} is null for a local close. */
    void onDisconnect(Throwable cause);
  }

  void connect(Listener listener) throws IOException;

  void send(byte[] pdu) throws IOException;

  /**
   * Sends only pdu[off, off+len), so callers can send from a larger buffer without copying.
   */
  void send(byte[] pdu, int off, int len) throws IOException;

  boolean isConnected();

  String host();

  int port();

  @Override
  void close();
}
