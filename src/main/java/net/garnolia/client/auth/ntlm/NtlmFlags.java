package net.garnolia.client.auth.ntlm;

import java.nio.charset.StandardCharsets;

import net.garnolia.client.smb2.Smb2DecodeException;
import net.garnolia.client.util.Buf;

/**
 * The NTLM message header and the negotiate-flag bits.
 *
 * <p>Every NTLM message begins with the same twelve bytes:
 *
 * <pre>
 * u8[8]  Signature    "NTLMSSP\0"
 * u32    MessageType  1 NEGOTIATE / 2 CHALLENGE / 3 AUTHENTICATE
 * </pre>
 */
public final class NtlmFlags {

    /** {@code "NTLMSSP\0"} */
    public static final int SIGNATURE_SIZE = 8;

    /** Offset of the {@code MessageType} field. */
    public static final int MESSAGE_TYPE_OFFSET = SIGNATURE_SIZE;

    /**
     * The value of the MessageType field at offset 8.
     */
    public static final int TYPE_NEGOTIATE = 1;
    public static final int TYPE_CHALLENGE = 2;
    public static final int TYPE_AUTHENTICATE = 3;

    /** The 8-byte signature every NTLM message begins with - ASCII {@code NTLMSSP}, NUL terminated. */
    private static final byte[] SIGNATURE = {'N', 'T', 'L', 'M', 'S', 'S', 'P', 0};

    // ---- negotiate flags ------------------------------------------------------------------

    /** Strings are UTF-16LE. When this is clear they are the OEM (single-byte) character set. */
    public static final int NTLMSSP_NEGOTIATE_UNICODE = 0x00000001;
    /** Strings are in the OEM character set. */
    public static final int NTLM_NEGOTIATE_OEM = 0x00000002;

    /** CHALLENGE carries a target (server or domain) name. */
    public static final int NTLMSSP_REQUEST_TARGET = 0x00000004;

    public static final int NTLMSSP_NEGOTIATE_SIGN = 0x00000010;
    public static final int NTLMSSP_NEGOTIATE_SEAL = 0x00000020;
    public static final int NTLMSSP_NEGOTIATE_DATAGRAM = 0x00000040;

    /** LAN Manager session key. */
    public static final int NTLMSSP_NEGOTIATE_LM_KEY = 0x00000080;

    /** NTLM response fields are supported. */
    public static final int NTLMSSP_NEGOTIATE_NTLM = 0x00000200;

    public static final int NTLMSSP_ANONYMOUS = 0x00000800;
    public static final int NTLMSSP_NEGOTIATE_OEM_DOMAIN_SUPPLIED = 0x00001000;
    public static final int NTLMSSP_NEGOTIATE_OEM_WORKSTATION_SUPPLIED = 0x00002000;
    public static final int NTLMSSP_NEGOTIATE_ALWAYS_SIGN = 0x00008000;
    public static final int NTLMSSP_TARGET_TYPE_DOMAIN = 0x00010000;

    /** The target name is a server name. */
    public static final int NTLMSSP_TARGET_TYPE_SERVER = 0x00020000;

    /** Extended session security. */
    public static final int NTLMSSP_NEGOTIATE_EXTENDED_SESSIONSECURITY = 0x00080000;

    public static final int NTLMSSP_NEGOTIATE_IDENTIFY = 0x00100000;
    public static final int NTLMSSP_REQUEST_NON_NT_SESSION_KEY = 0x00400000;
    public static final int NTLMSSP_NEGOTIATE_TARGET_INFO = 0x00800000;

    /** The message carries a version structure. */
    public static final int NTLMSSP_NEGOTIATE_VERSION = 0x02000000;

    public static final int NTLMSSP_NEGOTIATE_128 = 0x20000000;
    public static final int NTLMSSP_NEGOTIATE_KEY_EXCH = 0x40000000;
    /**
     * The top bit makes this int negative, so bit tests compare with != 0, never > 0.
     */
    public static final int NTLMSSP_NEGOTIATE_56 = 0x80000000;

    /** The flags a client puts in NEGOTIATE by default. */
    public static final int DEFAULT_CLIENT_FLAGS =
            NTLMSSP_NEGOTIATE_UNICODE | NTLMSSP_REQUEST_TARGET | NTLMSSP_NEGOTIATE_SIGN
                    | NTLMSSP_NEGOTIATE_SEAL | NTLMSSP_NEGOTIATE_NTLM | NTLMSSP_NEGOTIATE_ALWAYS_SIGN
                    | NTLMSSP_NEGOTIATE_EXTENDED_SESSIONSECURITY | NTLMSSP_NEGOTIATE_TARGET_INFO
                    | NTLMSSP_NEGOTIATE_VERSION | NTLMSSP_NEGOTIATE_128 | NTLMSSP_NEGOTIATE_KEY_EXCH
                    | NTLMSSP_NEGOTIATE_56;

    /** Eight bytes: major, minor, build (2), three reserved, NTLM revision. */
    public static final int VERSION_SIZE = 8;

    /** NTLMSSP_REVISION_W2K3. */
    public static final int NTLM_REVISION_W2K3 = 0x0F;

    private NtlmFlags() {}

    /** Build a {@code VERSION} structure. */
    public static byte[] version(int productMajor, int productMinor, int build) {
        byte[] v = new byte[VERSION_SIZE];
        v[0] = (byte) productMajor;
        v[1] = (byte) productMinor;
        v[2] = (byte) build;
        // Build is stored little endian: 7601 is 0x1DB1, giving v[2] = 0xB1 and v[3] = 0x1D.
        v[3] = (byte) (build >>> 8);
        // v[4..6] reserved, zero
        v[VERSION_SIZE - 1] = (byte) NTLM_REVISION_W2K3;
        return v;
    }

    public static byte[] defaultVersion() {
        // Yields bytes 06 01 B1 1D 00 00 00 0F.
        return version(6, 1, 7601);
    }

    /** A copy of the NTLM signature bytes. */
    public static byte[] signature() {
        // Cloned so callers cannot alter the array used for checks.
        return SIGNATURE.clone();
    }

    /**
     * The {@code MessageType} of a raw NTLM token, or -1 when the bytes are not a recognisable NTLM
     * token.
     */
    public static int messageType(byte[] token) {
        // Needs the 8-byte signature plus the 4-byte type, 12 bytes in all.
        if (token == null || token.length < MESSAGE_TYPE_OFFSET + 4) {
            return -1;
        }
        for (int i = 0; i < SIGNATURE_SIZE; i++) {
            if (token[i] != SIGNATURE[i]) {
                return -1;
            }
        }
        // Little endian, and the value is returned without checking it is 1, 2 or 3.
        return (token[MESSAGE_TYPE_OFFSET] & 0xFF)
                | (token[MESSAGE_TYPE_OFFSET + 1] & 0xFF) << 8
                | (token[MESSAGE_TYPE_OFFSET + 2] & 0xFF) << 16
                | (token[MESSAGE_TYPE_OFFSET + 3] & 0xFF) << 24;
    }

    static void writeHeader(Buf out, int messageType) {
        out.writeBytes(SIGNATURE);
        out.writeInt(messageType);
    }

    /** Verify the header and advance past it. Throws rather than guessing on anything unexpected. */
    static void readHeader(Buf in, int expectedType) {
        // Checked before reading, so a short token gives a decode exception and not a buffer
        // underrun.
        if (in.remaining() < SIGNATURE_SIZE + 4) {
            throw new Smb2DecodeException("NTLM message truncated at " + in.remaining() + " bytes");
        }
        byte[] magic = in.readBytes(SIGNATURE_SIZE);
        for (int i = 0; i < SIGNATURE_SIZE; i++) {
            if (magic[i] != SIGNATURE[i]) {
                throw new Smb2DecodeException("not an NTLM message: signature is ["
                        + new String(magic, StandardCharsets.US_ASCII).trim() + "]");
            }
        }
        int type = in.readInt();
        if (type != expectedType) {
            throw new Smb2DecodeException("expected NTLM message type " + expectedType
                    + " but found " + type);
        }
    }

    // ---- flag naming ----------------------------------------------------------------------

    private static final int[] NAMED_BITS = {
            NTLMSSP_NEGOTIATE_UNICODE,
            NTLM_NEGOTIATE_OEM,
            NTLMSSP_REQUEST_TARGET,
            NTLMSSP_NEGOTIATE_SIGN, NTLMSSP_NEGOTIATE_SEAL, NTLMSSP_NEGOTIATE_DATAGRAM,
            NTLMSSP_NEGOTIATE_LM_KEY,
            NTLMSSP_NEGOTIATE_NTLM,
            NTLMSSP_ANONYMOUS, NTLMSSP_NEGOTIATE_OEM_DOMAIN_SUPPLIED,
            NTLMSSP_NEGOTIATE_OEM_WORKSTATION_SUPPLIED,
            NTLMSSP_NEGOTIATE_ALWAYS_SIGN,
            NTLMSSP_TARGET_TYPE_DOMAIN, NTLMSSP_TARGET_TYPE_SERVER,
            NTLMSSP_NEGOTIATE_EXTENDED_SESSIONSECURITY,
            NTLMSSP_NEGOTIATE_IDENTIFY, NTLMSSP_REQUEST_NON_NT_SESSION_KEY, NTLMSSP_NEGOTIATE_TARGET_INFO,
            NTLMSSP_NEGOTIATE_VERSION, NTLMSSP_NEGOTIATE_128,
            NTLMSSP_NEGOTIATE_KEY_EXCH, NTLMSSP_NEGOTIATE_56
    };
    /**
     * Must match NAMED_BITS index for index; both hold 22 entries, and adding a bit to one without
     * the other mislabels or overruns.
     */
    private static final String[] NAMED_BIT_NAMES = {
            "UNICODE", "OEM", "REQUEST_TARGET", "SIGN", "SEAL", "DATAGRAM",
            "LM_KEY", "NTLM", "ANONYMOUS", "OEM_DOMAIN_SUPPLIED",
            "OEM_WORKSTATION_SUPPLIED", "ALWAYS_SIGN", "TARGET_TYPE_DOMAIN",
            "TARGET_TYPE_SERVER", "EXTENDED_SESSIONSECURITY", "IDENTIFY",
            "NON_NT_SESSION_KEY", "TARGET_INFO", "VERSION", "128", "KEY_EXCH", "56"
    };

    /** A human-readable rendering of a flag set, for logs and test failures. */
    public static String describe(int flags) {
        StringBuilder sb = new StringBuilder(64);
        // Always prints the full value first, so the names below only annotate it.
        sb.append(String.format("0x%08x[", flags));
        boolean first = true;
        int known = 0;
        for (int i = 0; i < NAMED_BITS.length; i++) {
            if ((flags & NAMED_BITS[i]) != 0) {
                if (!first) {
                    sb.append('|');
                }
                sb.append(NAMED_BIT_NAMES[i]);
                first = false;
                known |= NAMED_BITS[i];
            }
        }
        // Bits with no name are grouped, not dropped: 0x00000101 renders as
        // "0x00000101[UNICODE|reserved:0x00000100]".
        int unknown = flags & ~known;
        if (unknown != 0) {
            if (!first) {
                sb.append('|');
            }
            sb.append(String.format("reserved:0x%08x", unknown));
        }
        return sb.append(']').toString();
    }
}
