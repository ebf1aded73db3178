package net.garnolia.client.transport;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import net.garnolia.client.SmbConfig;
import net.garnolia.client.util.SmbLog;

/** Creates SMB transports for supported transport configurations. */
public final class SmbTransports {

  private static final SmbLog LOG = SmbLog.of(SmbTransports.class);

  /**
   * Creates an unconnected transport: the QUIC transport when the configuration
   * selects QUIC, otherwise a TCP {@link Transport}.
   */
  public static SmbTransport create(String host, int port, SmbConfig config) throws IOException {
    SmbTransportType transport = config.transport();
    if (transport == SmbTransportType.QUIC) {
      // Only the Direct TCP default port is remapped to the QUIC default. Any other port is used
      // as given.
      int quicPort = port == SmbTransportType.TCP.defaultPort() ? transport.defaultPort() : port;
      if (quicPort != port) {
        LOG.debug(
            "QUIC selected with the Direct TCP default port; using UDP {0} instead", quicPort);
      }
      return createQuic(host, quicPort, config);
    }
    return new Transport(host, port, config);
  }

  // The QUIC transport depends on Netty's QUIC codec (io.netty:netty-codec-native-quic). It is
  // loaded reflectively so a classpath without those classes keeps working: selecting
  // QUIC there fails with an actionable message naming what is missing.
  private static final String QUIC_TRANSPORT =
      "net.garnolia.client.transport.QuicTransport";

  private static SmbTransport createQuic(String host, int port, SmbConfig config)
      throws IOException {
    try {
      // A missing QuicTransport throws ClassNotFoundException. A present QuicTransport whose
      // Netty classes are missing throws NoClassDefFoundError. Both get the classpath
      // message.
      Class<?> impl = Class.forName(QUIC_TRANSPORT);
      Constructor<?> constructor =
          impl.getConstructor(String.class, int.class, SmbConfig.class);
      return (SmbTransport) constructor.newInstance(host, port, config);
    } catch (ClassNotFoundException | NoClassDefFoundError e) {
      throw new IOException(
          "SMB over QUIC needs the QUIC stack on the classpath: "
              + QUIC_TRANSPORT + " and Netty's QUIC codec (io.netty:netty-codec-native-quic) that it"
              + " uses are missing",
          e);
    } catch (InvocationTargetException e) {
      // The constructor's own failure is unwrapped so callers see the original IOException or
      // RuntimeException. Errors and other checked exceptions are wrapped.
      Throwable cause = e.getCause();
      if (cause instanceof IOException) {
        throw (IOException) cause;
      }
      if (cause instanceof RuntimeException) {
        throw (RuntimeException) cause;
      }
      throw new IOException("could not create the QUIC transport to "
          + host + ":" + port, cause);
    } catch (ReflectiveOperationException e) {
      // This must follow the catches above, since it also matches ClassNotFoundException and
      // InvocationTargetException. What is left here is missing-constructor and access failures.
      throw new IOException("could not create the QUIC transport to "
          + host + ":" + port, e);
    }
  }

  private SmbTransports() {}
}
