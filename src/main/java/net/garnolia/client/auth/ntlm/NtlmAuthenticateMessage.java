package net.garnolia.client.auth.ntlm;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import net.garnolia.client.crypto.Crypto;
import net.garnolia.client.smb2.Smb2DecodeException;
import net.garnolia.client.util.Buf;

/**
 * NTLM_AUTHENTICATE_MESSAGE - the third and last leg (MS-NLMP 2.2.1.3).
 *
 * {@code
 *   0..8    Signature
 *   8..4    MessageType (3)
 *  12..8    LmChallengeResponse     {USHORT, USHORT, ULONG}
 *  20..8    NtChallengeResponse     {USHORT, USHORT, ULONG}
 *  28..8    DomainName              {USHORT, USHORT, ULONG}
 *  36..8    UserName                {USHORT, USHORT, ULONG}
 *  44..8    Workstation             {USHORT, USHORT, ULONG}
 *  52..8    EncryptedRandomSessionKey
 *  60..4    NegotiateFlags          LE32
 *  64..8    Version
 *  72..16   MIC                     (present only in the 88-byte layout)
 * }
 *
 * The MIC is an HMAC_MD5 over all three messages, so it has to be computed <em>after</em> the
 * message is otherwise complete and then patched in place - which in turn means the two layouts
 * put the payload at different offsets: with no MIC the payload starts at 72, with a MIC it starts
 * at 88. {@link #payloadOffset()} derives it from whether a MIC is present.
 */
public final class NtlmAuthenticateMessage {

    /** Size of the fixed header with no MIC. */
    public static final int PAYLOAD_OFFSET_NO_MIC = 72;
    /** Size of the fixed header with the MIC present. */
    public static final int PAYLOAD_OFFSET_WITH_MIC = 88;

    /** Where the 16-byte MIC sits when present. */
    public static final int MIC_OFFSET = 72;
    /**
     * The MIC always occupies bytes 72..88, which is also the first payload byte when no MIC is
     * present.
     */
    public static final int MIC_SIZE = 16;

    /**
     * By default the LM response is 24 zero bytes and the NT response, key and names are empty.
     */
    public byte[] lmChallengeResponse = new byte[24];
    public byte[] ntChallengeResponse = new byte[0];
    public String domainName = "";
    public String userName = "";
    public String workstation = "";
    public byte[] encryptedRandomSessionKey = new byte[0];
    public int flags = NtlmFlags.DEFAULT_CLIENT_FLAGS;
    public byte[] version = NtlmFlags.defaultVersion();

    /** null when no MIC is in use. */
    public byte[] mic;

    /**
     * The complete encoded message, retained so the MIC can be computed over (and verified against)
     * exactly the bytes that were sent.
     */
    public byte[] raw;

    public boolean hasMic() {
        return mic != null;
    }

    public int payloadOffset() {
        return hasMic() ? PAYLOAD_OFFSET_WITH_MIC : PAYLOAD_OFFSET_NO_MIC;
    }

    /** Encode the message, writing the MIC field only when {@link #mic} is set. */
    public byte[] encode() {
        boolean unicode = (flags & NtlmFlags.NTLMSSP_NEGOTIATE_UNICODE) != 0;

        // A null or empty string encodes to zero bytes. With unicode set, "bob" takes 6 bytes, and
        // 3 without it.
        byte[] domain = text(domainName, unicode);
        byte[] user = text(userName, unicode);
        byte[] workstationBytes = text(workstation, unicode);
        byte[] lm = nonNull(lmChallengeResponse);
        byte[] nt = nonNull(ntChallengeResponse);
        byte[] esk = nonNull(encryptedRandomSessionKey);

        // Both lengths are checked before layout, because the fixed header size assumes exactly 16
        // and 8 bytes.
        if (mic != null && mic.length != MIC_SIZE) {
            throw new IllegalStateException("MIC must be " + MIC_SIZE + " bytes, not " + mic.length);
        }
        if (version != null && version.length != NtlmFlags.VERSION_SIZE) {
            throw new IllegalStateException("VERSION must be 8 bytes, not " + version.length);
        }

        // Payload placement is driven by the fixed header size, which depends on whether the MIC is
        // present. Two passes: first lay out offsets, then write.
        int cursor = payloadOffset();
        // The payload order (domain, user, workstation, lm, nt, esk) differs from the header
        // order, and the writes below must follow it. For example, with no MIC, domain "D" and
        // user "bob" in unicode, domain is at 72, user at 74 and workstation at 80. With a MIC,
        // domain starts at 88.
        int domainOff = cursor;
        cursor += domain.length;
        int userOff = cursor;
        cursor += user.length;
        int wsOff = cursor;
        cursor += workstationBytes.length;
        int lmOff = cursor;
        cursor += lm.length;
        int ntOff = cursor;
        cursor += nt.length;
        int eskOff = cursor;
        cursor += esk.length;

        // The buffer is sized to exactly the total computed by the offset pass.
        Buf b = new Buf(cursor);
        NtlmFlags.writeHeader(b, NtlmFlags.TYPE_AUTHENTICATE);
        // Header descriptors follow the wire order lm, nt, domain, user, workstation, esk, not the
        // payload order.
        writeFields(b, lm.length, lmOff);
        writeFields(b, nt.length, ntOff);
        writeFields(b, domain.length, domainOff);
        writeFields(b, user.length, userOff);
        writeFields(b, workstationBytes.length, wsOff);
        writeFields(b, esk.length, eskOff);
        b.writeInt(flags);
        // A null version is written as 8 zero bytes, which keeps the MIC at offset 72.
        b.writeBytes(version == null ? new byte[NtlmFlags.VERSION_SIZE] : version);

        // The MIC is written only when set. Without it the payload begins here at 72, matching
        // payloadOffset().
        if (mic != null) {
            b.writeBytes(mic);
        }
        b.writeBytes(domain);
        b.writeBytes(user);
        b.writeBytes(workstationBytes);
        b.writeBytes(lm);
        b.writeBytes(nt);
        b.writeBytes(esk);

        raw = b.toBytes();
        return raw;
    }

    /**
     * Encode with a MIC. The caller supplies the bytes of the NEGOTIATE and CHALLENGE messages,
     * which the MIC covers together with this one.
     */
    public byte[] encodeWithMic(byte[] exportedSessionKey, byte[] negotiateBytes, byte[] challengeBytes) {
        if (exportedSessionKey == null || exportedSessionKey.length != 16) {
            throw new IllegalArgumentException("exported session key must be 16 bytes");
        }
        if (negotiateBytes == null || challengeBytes == null) {
            throw new IllegalArgumentException(
                    "the MIC covers all three messages; the NEGOTIATE and CHALLENGE bytes are required");
        }

        // The MIC field must be zero while it is being computed, then filled in place.
        this.mic = new byte[MIC_SIZE];
        // Encoding with an all-zero MIC fixes the 88-byte layout and every offset, so patching the
        // MIC afterwards changes no other byte.
        byte[] withZeroedMic = encode();

        // The HMAC input order is NEGOTIATE, then CHALLENGE, then this message with the zeroed
        // MIC.
        byte[] mac = Crypto.hmacMd5(exportedSessionKey, negotiateBytes, challengeBytes, withZeroedMic);

        // Now patch the real MIC in over the zeros in the message we actually send.
        System.arraycopy(mac, 0, withZeroedMic, MIC_OFFSET, MIC_SIZE);
        // withZeroedMic is the same array encode() stored in raw, so raw already holds the patched
        // MIC.
        this.mic = mac;
        this.raw = withZeroedMic;
        return withZeroedMic;
    }

    /**
     * Verify the MIC against {@link #raw}: the MIC field is zeroed in a copy of the message and the
     * HMAC recomputed over it.
     */
    public boolean verifyMic(byte[] exportedSessionKey, byte[] negotiateBytes, byte[] challengeBytes) {
        // A missing MIC, missing bytes or the short 72-byte layout yields false rather than an
        // exception.
        if (mic == null || raw == null || raw.length < PAYLOAD_OFFSET_WITH_MIC) {
            return false;
        }
        // A copy is zeroed so that raw keeps the MIC as received.
        byte[] zeroed = raw.clone();
        Arrays.fill(zeroed, MIC_OFFSET, MIC_OFFSET + MIC_SIZE, (byte) 0);
        byte[] mac = Crypto.hmacMd5(exportedSessionKey, negotiateBytes, challengeBytes, zeroed);
        return Crypto.constantTimeEquals(mac, mic);
    }

    public static NtlmAuthenticateMessage decode(byte[] data) {
        Buf b = new Buf(data);
        NtlmFlags.readHeader(b, NtlmFlags.TYPE_AUTHENTICATE);

        // A message under 72 bytes cannot hold the fixed header without a MIC.
        if (data.length < PAYLOAD_OFFSET_NO_MIC) {
            throw new Smb2DecodeException(
                    "AUTHENTICATE message is only " + data.length + " bytes; " + PAYLOAD_OFFSET_NO_MIC
                            + " is the minimum");
        }

        NtlmAuthenticateMessage m = new NtlmAuthenticateMessage();
        // Each field is Len, MaxLen (skipped) and Offset. A uint32 offset above Integer.MAX_VALUE
        // becomes negative here, and slice rejects it.
        int lmLen = b.readUShort();
        b.readUShort();
        int lmOff = (int) b.readUInt();
        int ntLen = b.readUShort();
        b.readUShort();
        int ntOff = (int) b.readUInt();
        int domLen = b.readUShort();
        b.readUShort();
        int domOff = (int) b.readUInt();
        int userLen = b.readUShort();
        b.readUShort();
        int userOff = (int) b.readUInt();
        int wsLen = b.readUShort();
        b.readUShort();
        int wsOff = (int) b.readUInt();
        int eskLen = b.readUShort();
        b.readUShort();
        int eskOff = (int) b.readUInt();
        m.flags = b.readInt();
        m.version = b.readBytes(NtlmFlags.VERSION_SIZE);

        // Decide which layout this is: if the earliest payload offset is below 88, there is no
        // MIC field and the bytes at 72 already belong to the payload.
        int lowest = data.length;
        // Zero-length fields are ignored because their offset is not used. If every field is
        // empty, lowest stays at data.length and the MIC is read when 88 bytes exist.
        lowest = lowestOffset(lowest, lmLen, lmOff);
        lowest = lowestOffset(lowest, ntLen, ntOff);
        lowest = lowestOffset(lowest, domLen, domOff);
        lowest = lowestOffset(lowest, userLen, userOff);
        lowest = lowestOffset(lowest, wsLen, wsOff);
        lowest = lowestOffset(lowest, eskLen, eskOff);

        // The second test makes sure the 16 MIC bytes are actually present before reading them.
        if (lowest >= PAYLOAD_OFFSET_WITH_MIC && data.length >= PAYLOAD_OFFSET_WITH_MIC) {
            m.mic = b.readBytes(MIC_SIZE);
        }

        boolean unicode = (m.flags & NtlmFlags.NTLMSSP_NEGOTIATE_UNICODE) != 0;
        m.lmChallengeResponse = slice(data, lmOff, lmLen, "LmChallengeResponse");
        m.ntChallengeResponse = slice(data, ntOff, ntLen, "NtChallengeResponse");
        m.domainName = string(data, domOff, domLen, unicode, "DomainName");
        m.userName = string(data, userOff, userLen, unicode, "UserName");
        m.workstation = string(data, wsOff, wsLen, unicode, "Workstation");
        m.encryptedRandomSessionKey = slice(data, eskOff, eskLen, "EncryptedRandomSessionKey");
        // A copy is kept so that later changes to the caller's array cannot change what verifyMic
        // checks.
        m.raw = data.clone();
        return m;
    }

    private static int lowestOffset(int current, int len, int offset) {
        return len > 0 && offset < current ? offset : current;
    }

    private static void writeFields(Buf b, int len, int offset) {
        // Len and MaxLen are both written as the actual length.
        b.writeShort(len);
        b.writeShort(len);
        b.writeInt(offset);
    }

    private static byte[] text(String s, boolean unicode) {
        if (s == null || s.isEmpty()) {
            return new byte[0];
        }
        return s.getBytes(unicode ? StandardCharsets.UTF_16LE : StandardCharsets.US_ASCII);
    }

    private static byte[] nonNull(byte[] b) {
        return b == null ? new byte[0] : b;
    }

    private static byte[] slice(byte[] data, int offset, int len, String what) {
        // A zero length returns empty without checking the offset, so any offset is accepted for
        // empty fields.
        if (len == 0) {
            return new byte[0];
        }
        if (offset < 0 || len < 0 || (long) offset + len > data.length) {
            throw new Smb2DecodeException(
                    "AUTHENTICATE " + what + " at " + offset + "+" + len + " runs past the "
                            + data.length + "-byte message");
        }
        byte[] out = new byte[len];
        System.arraycopy(data, offset, out, 0, len);
        return out;
    }

    private static String string(byte[] data, int offset, int len, boolean unicode, String what) {
        byte[] raw = slice(data, offset, len, what);
        return new String(raw, unicode ? StandardCharsets.UTF_16LE : StandardCharsets.US_ASCII);
    }

    @Override
    public String toString() {
        String who = domainName == null || domainName.isEmpty() ? userName : domainName + "/" + userName;
        return "NtlmAuthenticate[" + who + " workstation=" + workstation
                + " nt=" + nonNull(ntChallengeResponse).length + "B"
                + " key=" + nonNull(encryptedRandomSessionKey).length + "B"
                + (hasMic() ? " +MIC" : "")
                + " " + NtlmFlags.describe(flags) + "]";
    }
}
