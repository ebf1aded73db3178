package net.garnolia.client.auth.ntlm;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.List;

import net.garnolia.client.smb2.Smb2DecodeException;
import net.garnolia.client.util.Buf;
import net.garnolia.client.util.Hex;

/**
 * Type 2 - CHALLENGE, the server's reply carrying its nonce.
 *
 * <p>Layout (all little endian):
 *
 * <pre>
 * Signature / MessageType / TargetNameFields / NegotiateFlags / ServerChallenge /
 * Reserved (8) / TargetInfoFields / [Version] / payload
 * </pre>
 *
 * <p>{@link #targetInfo} is a list of {@link NtlmAvPair}.
 *
 * <p>{@link #raw} keeps the bytes as received. {@link #encode()} always writes {@code TargetName}
 * immediately after the header (no gaps), so a re-encoded blob can differ from the one that was
 * received.
 */
public final class NtlmChallengeMessage {

    /** Fixed prefix up to and including {@code Version}. */
    public static final int HEADER_SIZE = 56;

    public static final int CHALLENGE_SIZE = 8;

    /** The target name, {@code null} when the field is empty. */
    public String targetName;

    public int flags;

    /** The 8-byte nonce. */
    public byte[] serverChallenge = new byte[CHALLENGE_SIZE];

    /** Raw {@code AV_PAIR} list, {@code null} when the server sent none. */
    public byte[] targetInfo;

    /** {@link NtlmFlags#VERSION_SIZE} bytes, or {@code null} when the message carries no version. */
    public byte[] version;

    /** The exact bytes received (or produced by {@link #encode()}). {@code null} before either. */
    public byte[] raw;

    /** Decode a received CHALLENGE and retain the verbatim wire image. */
    public static NtlmChallengeMessage decode(byte[] token) {
        Buf in = new Buf(token);
        NtlmFlags.readHeader(in, NtlmFlags.TYPE_CHALLENGE);
        // readHeader has already checked the signature and type 2; 32 is those 12 bytes plus
        // TargetNameFields (8), NegotiateFlags (4) and ServerChallenge (8).
        if (token.length < 32) {
            throw new Smb2DecodeException("CHALLENGE message is only " + token.length
                    + " bytes; 32 is the minimum");
        }

        NtlmChallengeMessage msg = new NtlmChallengeMessage();

        // TargetName security buffer; the string itself is read after the fixed fields.
        int targetNameLen = in.readUShort();
        in.readUShort(); // MaxLen
        // A uint above 2^31 turns negative here, and slice rejects negative offsets.
        int targetNameOffset = (int) in.readUInt();

        msg.flags = in.readInt();
        msg.serverChallenge = in.readBytes(CHALLENGE_SIZE);

        // Reserved, TargetInfoFields and Version are each read only if enough bytes remain, so a
        // 32-byte message decodes with targetInfo and version left null. Version is there only
        // with the VERSION flag; without it the payload may start at offset 48.
        if (in.remaining() >= 8) {
            in.skip(8); // Reserved
        }

        if (in.remaining() >= 8) {
            int targetInfoLen = in.readUShort();
            in.readUShort(); // MaxLen
            int targetInfoOffset = (int) in.readUInt();
            if (targetInfoLen > 0) {
                msg.targetInfo = slice(token, targetInfoOffset, targetInfoLen, "TargetInfo");
            }
        }

        if ((msg.flags & NtlmFlags.NTLMSSP_NEGOTIATE_VERSION) != 0
                && in.remaining() >= NtlmFlags.VERSION_SIZE) {
            msg.version = in.readBytes(NtlmFlags.VERSION_SIZE);
        }

        if (targetNameLen > 0) {
            byte[] nameBytes = slice(token, targetNameOffset, targetNameLen, "TargetName");
            // The charset follows this message's own flags, not what the client offered.
            Charset cs = (msg.flags & NtlmFlags.NTLMSSP_NEGOTIATE_UNICODE) != 0
                    ? StandardCharsets.UTF_16LE : StandardCharsets.US_ASCII;
            msg.targetName = new String(nameBytes, cs);
        }

        // Cloned so that a caller reusing or changing token afterwards leaves raw intact.
        msg.raw = token.clone();
        return msg;
    }

    /**
     * Serialise to a fresh, gapless wire image and store it as {@link #raw}.
     *
     * <p>For a message that was received from a peer, {@link #raw} already holds the bytes set by
     * {@link #decode(byte[])}; calling this replaces them with the canonical layout.
     */
    public byte[] encode() {
        // Same charset rule as decode, so an unchanged message re-encodes to the same name bytes.
        byte[] nameBytes = targetName == null ? new byte[0]
                : targetName.getBytes((flags & NtlmFlags.NTLMSSP_NEGOTIATE_UNICODE) != 0
                        ? StandardCharsets.UTF_16LE : StandardCharsets.US_ASCII);
        // The AV_PAIR bytes are written as held, not rebuilt from avPairs().
        byte[] info = targetInfo == null ? new byte[0] : targetInfo;

        Buf out = new Buf(HEADER_SIZE + nameBytes.length + info.length);
        NtlmFlags.writeHeader(out, NtlmFlags.TYPE_CHALLENGE);

        // TargetName starts at 56 and TargetInfo follows it directly; a 3-character Unicode name
        // (6 bytes) puts TargetInfo at offset 62.
        int payload = HEADER_SIZE;
        int nameOffset = payload;
        int infoOffset = nameOffset + nameBytes.length;

        out.writeShort(nameBytes.length);
        out.writeShort(nameBytes.length);
        out.writeInt(nameOffset);

        out.writeInt(flags);
        // Throws unless exactly 8 bytes, since any other length would shift every field after it.
        out.writeBytes(challengeBytes());
        out.writeZero(8); // Reserved

        out.writeShort(info.length);
        out.writeShort(info.length);
        out.writeInt(infoOffset);

        // A null version still writes 8 zero bytes, keeping the header at 56 and the offsets above
        // true.
        out.writeBytes(version == null ? new byte[NtlmFlags.VERSION_SIZE] : version);

        out.writeBytes(nameBytes);
        out.writeBytes(info);

        raw = out.toBytes();
        return raw;
    }

    public List<NtlmAvPair> avPairs() {
        return NtlmAvPair.decode(targetInfo);
    }

    /** Whether the server supplied a {@code MsvAvTimestamp} (AV id 7). */
    public boolean hasTimestamp() {
        // Each call parses targetInfo again; nothing is cached.
        return NtlmAvPair.find(avPairs(), NtlmAvPair.MSV_AV_TIMESTAMP) != null;
    }

    /** The FILETIME, or 0 when the server did not supply one. */
    public long timestamp() {
        NtlmAvPair p = NtlmAvPair.find(avPairs(), NtlmAvPair.MSV_AV_TIMESTAMP);
        return p == null ? 0L : p.asLong();
    }

    private byte[] challengeBytes() {
        if (serverChallenge == null || serverChallenge.length != CHALLENGE_SIZE) {
            throw new IllegalStateException("ServerChallenge must be 8 bytes");
        }
        return serverChallenge;
    }

    private static byte[] slice(byte[] token, int offset, int len, String what) {
        // Checked against the whole token, since offsets count from the start of the message.
        if (offset < 0 || len < 0 || (long) offset + len > token.length) {
            throw new Smb2DecodeException("CHALLENGE " + what + " at " + offset + "+" + len
                    + " runs past the " + token.length + "-byte message");
        }
        byte[] out = new byte[len];
        System.arraycopy(token, offset, out, 0, len);
        return out;
    }

    @Override
    public String toString() {
        // Also parses targetInfo on every call.
        return "NtlmChallenge[target=" + targetName + " challenge=" + Hex.encode(serverChallenge)
                + " " + NtlmFlags.describe(flags) + " avPairs=" + avPairs() + "]";
    }
}
