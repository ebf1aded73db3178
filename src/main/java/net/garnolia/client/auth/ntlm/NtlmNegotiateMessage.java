package net.garnolia.client.auth.ntlm;

import java.nio.charset.StandardCharsets;

import net.garnolia.client.smb2.Smb2DecodeException;
import net.garnolia.client.util.Buf;

/**
 * Type 1 - NEGOTIATE, the client's opening offer.
 *
 * <p>Layout (all little endian):
 *
 * <pre>
 * Signature / MessageType      12
 * NegotiateFlags                4
 * DomainNameFields              8   Len / MaxLen / BufferOffset
 * WorkstationFields             8   Len / MaxLen / BufferOffset
 * Version                       8   optional when decoding
 * payload                       DomainName then Workstation, OEM encoded
 * </pre>
 *
 * <p>Both strings are OEM (single byte); an empty or missing one is sent with length 0.
 */
public final class NtlmNegotiateMessage {

    /** Fixed prefix up to and including {@code Version}. */
    public static final int HEADER_SIZE = 40;

    /**
     * A no-argument instance starts from the client defaults, and decode overwrites this.
     */
    public int flags = NtlmFlags.DEFAULT_CLIENT_FLAGS;

    /** OEM. {@code null} or empty both put length-0 field on the wire. */
    public String domain;

    /** OEM. {@code null} or empty both put length-0 field on the wire. */
    public String workstation;

    /**
     * Eight bytes. Defaults to {@link NtlmFlags#defaultVersion()}; {@code null} writes eight zero
     * bytes.
     */
    public byte[] version = NtlmFlags.defaultVersion();

    /** The exact bytes {@link #encode()} produced or {@link #decode(byte[])} received. */
    public byte[] raw;

    public NtlmNegotiateMessage() {}

    public NtlmNegotiateMessage(int flags) {
        this.flags = flags;
    }

    /** Serialise to wire bytes and also store them in {@link #raw}. */
    public byte[] encode() {
        byte[] domainBytes = oem(domain);
        byte[] workstationBytes = oem(workstation);

        // Works on a copy, so this.flags is left as the caller set it while raw carries the added
        // SUPPLIED bits.
        int f = flags;
        if (domainBytes.length > 0) {
            f |= NtlmFlags.NTLMSSP_NEGOTIATE_OEM_DOMAIN_SUPPLIED;
        }
        if (workstationBytes.length > 0) {
            f |= NtlmFlags.NTLMSSP_NEGOTIATE_OEM_WORKSTATION_SUPPLIED;
        }

        Buf out = new Buf(HEADER_SIZE + domainBytes.length + workstationBytes.length);
        NtlmFlags.writeHeader(out, NtlmFlags.TYPE_NEGOTIATE);
        out.writeInt(f);

        // Domain starts at 40 and Workstation follows it; a 4-byte domain puts Workstation at 44.
        int payload = HEADER_SIZE;
        writeFields(out, domainBytes.length, payload);
        payload += domainBytes.length;
        writeFields(out, workstationBytes.length, payload);

        // Version sits inside the 40-byte header, before the payload the offsets point to.
        out.writeBytes(versionBytes());
        out.writeBytes(domainBytes);
        out.writeBytes(workstationBytes);

        raw = out.toBytes();
        return raw;
    }

    /** Parse a received NEGOTIATE. */
    public static NtlmNegotiateMessage decode(byte[] token) {
        Buf in = new Buf(token);
        NtlmFlags.readHeader(in, NtlmFlags.TYPE_NEGOTIATE);

        NtlmNegotiateMessage msg = new NtlmNegotiateMessage();
        if (in.remaining() < 4) {
            throw new Smb2DecodeException("NEGOTIATE message has no flags");
        }
        msg.flags = in.readInt();

        // A field missing from a short message leaves domain or workstation null.
        if (in.remaining() >= 8) {
            int len = in.readUShort();
            in.readUShort(); // MaxLen
            int off = (int) in.readUInt();
            msg.domain = readOem(token, off, len, "DomainName");
        }
        if (in.remaining() >= 8) {
            int len = in.readUShort();
            in.readUShort();
            int off = (int) in.readUInt();
            msg.workstation = readOem(token, off, len, "Workstation");
        }
        // Without the VERSION flag or the bytes, msg.version keeps the defaultVersion() set by the
        // constructor; without the flag the payload may start where Version would be.
        if ((msg.flags & NtlmFlags.NTLMSSP_NEGOTIATE_VERSION) != 0
                && in.remaining() >= NtlmFlags.VERSION_SIZE) {
            msg.version = in.readBytes(NtlmFlags.VERSION_SIZE);
        }

        msg.raw = token.clone();
        return msg;
    }

    /** {@link #version} must be {@link NtlmFlags#VERSION_SIZE} bytes; any other length would move
     * the payload away from the offsets written in the header.*/
    private byte[] versionBytes() {
        if (version == null) {
            return new byte[NtlmFlags.VERSION_SIZE];
        }
        if (version.length != NtlmFlags.VERSION_SIZE) {
            throw new IllegalStateException("VERSION must be " + NtlmFlags.VERSION_SIZE
                    + " bytes, not " + version.length);
        }
        return version;
    }

    private static void writeFields(Buf out, int len, int offset) {
        out.writeShort(len);
        out.writeShort(len);
        out.writeInt(offset);
    }

    private static byte[] oem(String s) {
        if (s == null || s.isEmpty()) {
            return new byte[0];
        }
        // getBytes replaces characters outside ASCII with '?', one byte each, so the length still
        // matches the string.
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    private static String readOem(byte[] token, int offset, int len, String what) {
        // A zero length yields null whatever the offset, so the offset is then not checked.
        if (len == 0) {
            return null;
        }
        if (offset < 0 || len < 0 || (long) offset + len > token.length) {
            throw new Smb2DecodeException("NEGOTIATE " + what + " at " + offset + "+" + len
                    + " runs past the " + token.length + "-byte message");
        }
        return new String(token, offset, len, StandardCharsets.US_ASCII);
    }

    @Override
    public String toString() {
        return "NtlmNegotiate[" + NtlmFlags.describe(flags)
                + (domain == null ? "" : " domain=" + domain)
                + (workstation == null ? "" : " workstation=" + workstation) + "]";
    }
}
