package net.garnolia.client.smb2;

import net.garnolia.client.util.Buf;

/**
 * SESSION_SETUP response (MS-SMB2 2.2.6). {@code STATUS_MORE_PROCESSING_REQUIRED} is a
 * successful intermediate step.
 */
public final class Smb2SessionSetupResponse extends Smb2Response {

    public static final int STRUCTURE_SIZE = 9;

    public int sessionFlags;                // SMB2_SESSION_FLAG_* (guest / null / encrypt-data)
    public int securityBufferOffset;
    public int securityBufferLength;
    public byte[] securityBuffer = new byte[0];

    public Smb2SessionSetupResponse() {
        super(Smb2Command.SESSION_SETUP);
    }

    @Override
    public void decodeBody(Buf b) {
        expectStructureSize(b, STRUCTURE_SIZE, "SESSION_SETUP response");
        sessionFlags = b.readUShort();
        securityBufferOffset = b.readUShort();
        securityBufferLength = b.readUShort();
        // Reset, so a response without a token never keeps one from an earlier decode.
        securityBuffer = new byte[0];
        if (securityBufferLength > 0) {
            // Same bounds rule as the request: the token lies past the header and ends inside the
            // PDU, summed in long.
            if (securityBufferOffset < Smb2Header.SIZE || (long) securityBufferOffset + securityBufferLength > b.limit())
                throw new Smb2DecodeException("SESSION_SETUP security buffer at offset "
                        + securityBufferOffset + " length " + securityBufferLength
                        + " lies outside the " + b.limit() + "-byte PDU");
            b.position(securityBufferOffset);
            securityBuffer = b.readBytes(securityBufferLength);
        }
    }

    @Override
    public void encodeBody(Buf b) {
        byte[] token = securityBuffer == null ? new byte[0] : securityBuffer;
        b.writeShort(STRUCTURE_SIZE);
        b.writeShort(sessionFlags);
        int offPos = b.position();
        b.writeShort(0);                // SecurityBufferOffset (patched)
        b.writeShort(token.length);     // SecurityBufferLength
        // The fixed part is 8 bytes, so with the header at 0 the token starts at 64 + 8 = 72.
        securityBufferOffset = b.position();
        securityBufferLength = token.length;      // keep consistent after an encode
        b.writeShortAt(offPos, securityBufferOffset);
        b.writeBytes(token);
    }

    /**
     * Header + response structure, then the NTLMSSP/GSS token plus a margin, with the default
     * as the floor.
     */
    @Override
    public int suggestedBufferSize() {
        int tokenLen = securityBuffer == null ? 0 : securityBuffer.length;
        // For example, a 300-byte token gives 64 + 9 + 300 + 8 = 381, raised to the 512 floor.
        int raw = Smb2Header.SIZE + STRUCTURE_SIZE + tokenLen + 8;   // +8: pad margin
        return Math.max(512, raw);
    }

    /**
     * A non-success {@code STATUS_MORE_PROCESSING_REQUIRED} carries the next auth token; decode
     * it. Any other non-success is not decoded as a body.
     */
    @Override
    public boolean decodesOnStatus(int status) {
        // 0xC0000016 is STATUS_MORE_PROCESSING_REQUIRED, whose body holds the next token.
        return status == NtStatus.MORE_PROCESSING_REQUIRED;
    }

    /** {@code true} unless the status is the intermediate {@code STATUS_MORE_PROCESSING_REQUIRED}. */
    public boolean isFinal() {
        // True for success and for every error status alike; only the intermediate status makes it
        // false.
        return status() != NtStatus.MORE_PROCESSING_REQUIRED;
    }

    public boolean isGuest()  { return (sessionFlags & 0x0001) != 0; }  // SESSION_FLAG_IS_GUEST
    public boolean isNull()   { return (sessionFlags & 0x0002) != 0; }  // SESSION_FLAG_IS_NULL
    public boolean encryptData() { return (sessionFlags & 0x0004) != 0; } // SESSION_FLAG_ENCRYPT_DATA
}
