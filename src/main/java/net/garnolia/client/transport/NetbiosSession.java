package net.garnolia.client.transport;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * The NetBIOS session service handshake for SMB over TCP port 139 [RFC 1002].
 *
 * <p>Port 139 fronts every packet with a 4-byte header: a one-byte packet type
 * and a 24-bit big-endian length. Before any SMB2 packet can flow, the client
 * sends a SESSION REQUEST naming the called and calling NetBIOS
 * (First-Level-Encoded) names; the server answers with a POSITIVE RESPONSE,
 * NEGATIVE RESPONSE or RETARGET RESPONSE.
 *
 * <p>Port 445 never uses any of this, so it is invoked only for port 139.
 */
public final class NetbiosSession {

  /**
   * Values of the first header byte of each packet. Only SESSION_MESSAGE carries SMB2 data.
   */
  public static final int SESSION_MESSAGE = 0x00;
  public static final int SESSION_REQUEST = 0x81;
  public static final int POSITIVE_RESPONSE = 0x82;
  public static final int NEGATIVE_RESPONSE = 0x83;
  public static final int RETARGET_RESPONSE = 0x84;
  public static final int KEEP_ALIVE = 0x85;

  /** Well-known NetBIOS session service port. */
  public static final int PORT = 139;

  /** First-Level-Encoded NetBIOS name length: length byte + 32 nibble-encoded bytes + root. */
  public static final int ENCODED_NAME_SIZE = 34;

  /** NetBIOS name suffix of a file server service. */
  public static final int SUFFIX_SERVER = 0x20;
  /** NetBIOS name suffix of a workstation service (used for the calling name). */
  public static final int SUFFIX_WORKSTATION = 0x00;

  /** The wildcard called name, used when no literal name can be derived or as a fallback target. */
  public static final String SMBSERVER = "*SMBSERVER";

  private NetbiosSession() {}

  /**
   * The server refused the session (a NEGATIVE RESPONSE packet).
   * {@link #reason} is RFC 1002's code: {@code 0x80} not listening on the
   * called name, {@code 0x81} not listening for the calling name, {@code 0x82}
   * called name not present, {@code 0x83} called name present but insufficient
   * resources.
   */
  public static final class NegativeResponseException extends IOException {
    private static final long serialVersionUID = 1L;

    private final int reason;

    public NegativeResponseException(int reason) {
      super("NetBIOS session refused: " + reasonText(reason));
      this.reason = reason;
    }

    public int reason() {
      return reason;
    }

    /** True when the named service simply is not there — worth retrying with another name. */
    public boolean isNameProblem() {
      // 0x81 and 0x83 are not about the called name, so calling again with another called name
      // would not help.
      return reason == 0x80 || reason == 0x82;
    }
  }

  /**
   * Performs the session request and reads its answer, consuming exactly the
   * response packet: no stray byte remains ahead of the first SMB2 packet.
   * KEEP ALIVE packets that precede the response are read and ignored; a
   * NEGATIVE RESPONSE throws {@link NegativeResponseException}; a RETARGET
   * RESPONSE ends the handshake with {@link IOException} because following it
   * would need a connection to a different server — connect to the target
   * server directly, or use port 445, which never retargets.
   *
   * @param calledName the NetBIOS name of the service to call, not yet encoded
   * @param callingName the NetBIOS name by which this client identifies itself
   */
  public static void request(InputStream in, OutputStream out,
      String calledName, String callingName) throws IOException {
    byte[] called = encodeName(calledName, SUFFIX_SERVER);
    byte[] calling = encodeName(callingName, SUFFIX_WORKSTATION);

    int payload = called.length + calling.length;
    byte[] packet = new byte[4 + payload];
    packet[0] = (byte) SESSION_REQUEST;
    // 24-bit big-endian length. Two 34-byte names give 68, sent as 0x00 0x00 0x44.
    packet[1] = (byte) (payload >>> 16);
    packet[2] = (byte) (payload >>> 8);
    packet[3] = (byte) payload;
    System.arraycopy(called, 0, packet, 4, called.length);
    System.arraycopy(calling, 0, packet, 4 + called.length, calling.length);
    // The flush matters because the caller may pass a buffered stream. Without it the request
    // could sit in the buffer while the read below blocks.
    out.write(packet);
    out.flush();

    // Read until a positive response, skipping any keep-alives the server sends first.
    byte[] header = new byte[4];
    // Leaves only by return or throw. Each pass consumes one whole packet, so the stream stays
    // aligned on packet boundaries.
    while (true) {
      readFully(in, header, 0, 4);
      int type = header[0] & 0xFF;
      int length = ((header[1] & 0xFF) << 16) | ((header[2] & 0xFF) << 8)
          | (header[3] & 0xFF);
      switch (type) {
        case POSITIVE_RESPONSE:
          // Any body is drained so the first SMB2 header starts exactly at the next byte.
          skipFully(in, length); // positive is empty; tolerate a body
          return;
        case NEGATIVE_RESPONSE:
          // Stays 0 when the body is empty. Only the first body byte is the reason code.
          int reason = 0;
          if (length > 0) {
            byte[] body = new byte[length];
            readFully(in, body, 0, length);
            reason = body[0] & 0xFF;
          }
          throw new NegativeResponseException(reason);
        case RETARGET_RESPONSE:
          skipFully(in, length);
          throw new IOException("NetBIOS session retarget responses are not"
              + " followed; connect to the target server directly or use"
              + " port 445");
        case KEEP_ALIVE:
          skipFully(in, length);
          // This break leaves the switch only; the loop then reads the next header.
          break;
        default:
          // This includes SESSION_MESSAGE: SMB2 data before the handshake answer is a protocol
          // error.
          throw new IOException(String.format(
              "unexpected NetBIOS session packet type 0x%02X during the"
                  + " handshake", type));
      }
    }
  }

  /**
   * First-Level-Encodes a NetBIOS name with a one-byte type suffix [RFC 1002]:
   * the name is uppercased, truncated or space-padded to 15 characters (the
   * suffix occupies the 16th), and every byte is transmitted as two bytes from
   * A to P. The empty scope ID adds nothing but the terminating zero, so the
   * encoding is always 34 bytes.
   */
  public static byte[] encodeName(String name, int suffix) {
    byte[] raw = new byte[16];
    // A null name encodes like an empty one, i.e. 15 spaces. Locale.ROOT keeps the case mapping
    // the same in every default locale.
    String upper = (name == null ? "" : name).toUpperCase(Locale.ROOT);
    for (int i = 0; i < 15; i++) {
      // Characters past the 15th are dropped; shorter names are padded with spaces.
      char c = i < upper.length() ? upper.charAt(i) : ' ';
      // Names are single-byte; anything outside printable ASCII becomes '?'.
      raw[i] = (byte) (c >= 0x20 && c <= 0x7E ? c : '?');
    }
    raw[15] = (byte) suffix;

    byte[] encoded = new byte[ENCODED_NAME_SIZE];
    // 0x20 is 32, the count of encoded name bytes that follow.
    encoded[0] = 0x20; // first-level length prefix: 32 name bytes that follow
    for (int i = 0; i < 16; i++) {
      int b = raw[i] & 0xFF;
      // Each nibble is offset from 'A'. For example 'A' (0x41) becomes "EB", a space (0x20)
      // becomes "CA", and suffix 0x00 becomes "AA".
      encoded[1 + i * 2] = (byte) ('A' + (b >>> 4));
      encoded[2 + i * 2] = (byte) ('A' + (b & 0x0F));
    }
    encoded[33] = 0; // root (empty scope) label
    return encoded;
  }

  /**
   * The NetBIOS name to call for a target host: its first label, uppercased and
   * truncated to 15 characters, or the wildcard {@link #SMBSERVER} when the host
   * is missing, empty or an IP address.
   */
  public static String nameFor(String host) {
    // An address literal carries no NetBIOS name, so the wildcard is called instead.
    if (host == null || host.isEmpty() || isIpAddress(host)) {
      return SMBSERVER;
    }
    int dot = host.indexOf('.');
    // A host starting with a dot has no first label before it and is used whole.
    String first = dot > 0 ? host.substring(0, dot) : host;
    if (first.length() > 15) {
      first = first.substring(0, 15);
    }
    return first.toUpperCase(Locale.ROOT);
  }

  private static boolean isIpAddress(String host) {
    // Any colon is taken as an IPv6 literal.
    if (host.indexOf(':') >= 0) {
      return true; // IPv6 literal
    }
    int dots = 0;
    int digits = 0;
    for (int i = 0; i < host.length(); i++) {
      char c = host.charAt(i);
      if (c == '.') {
        dots++;
      } else if (c >= '0' && c <= '9') {
        digits++;
      } else {
        return false;
      }
    }
    return dots == 3 && digits >= 4;
  }

  /** A short description of a NEGATIVE RESPONSE reason code. */
  public static String reasonText(int reason) {
    switch (reason) {
      case 0x80:
        return "not listening on called name (0x80)";
      case 0x81:
        return "not listening for calling name (0x81)";
      case 0x82:
        return "called name not present (0x82)";
      case 0x83:
        return "called name present but insufficient resources (0x83)";
      case 0x8F:
        return "unspecified error (0x8F)";
      default:
        return String.format("reason 0x%02X", reason);
    }
  }

  /**
   * read may return fewer bytes than asked, so this loops until len bytes arrive or the stream
   * ends.
   */
  private static void readFully(InputStream in, byte[] buf, int off, int len)
      throws IOException {
    int total = 0;
    while (total < len) {
      int n = in.read(buf, off + total, len - total);
      if (n < 0) {
        throw new EOFException("NetBIOS peer closed the connection after "
            + total + " of " + len + " bytes");
      }
      total += n;
    }
  }

  private static void skipFully(InputStream in, int length) throws IOException {
    if (length <= 0) {
      return;
    }
    // Discarded data goes through at most 512 bytes at a time, so a large announced length never
    // allocates a large buffer.
    byte[] trash = new byte[Math.min(length, 512)];
    int remaining = length;
    while (remaining > 0) {
      int n = in.read(trash, 0, Math.min(remaining, trash.length));
      if (n < 0) {
        throw new EOFException("NetBIOS peer closed the connection mid-packet");
      }
      remaining -= n;
    }
  }
}
