/*
 * Lists the two transports with their default ports, which callers read through defaultPort.
 */
package net.garnolia.client.transport;

/** The transports SMB runs over, each with its default port. */
public enum SmbTransportType {
  /** Direct TCP, port 445. */
  TCP(445),
  /** SMB over QUIC, UDP port 443. */
  QUIC(443);

  private final int defaultPort;

  SmbTransportType(int defaultPort) {
    this.defaultPort = defaultPort;
  }

  public int defaultPort() {
    return defaultPort;
  }
}
