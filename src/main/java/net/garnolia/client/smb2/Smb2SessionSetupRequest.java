/*
 * Builds and parses the SESSION_SETUP request body that carries the authentication token.
 * encodeBody writes the fixed fields, then patches SecurityBufferOffset with the position reached
 * after PreviousSessionId, so the token follows the fixed part directly. decodeBody reads the same
 * fields and copies the token out only when its offset and length lie inside the PDU, and
 * suggestedBufferSize grows with the token.
 */
package net.garnolia.client.smb2;

import net.garnolia.client.util.Buf;

/**
 * SESSION_SETUP request (MS-SMB2 2.2.5), carrying the GSS / NTLMSSP token.
 */
public final class Smb2SessionSetupRequest extends Smb2Request {

    public static final int STRUCTURE_SIZE = 25;

    public int flags;                       // Flags
    public int securityMode = 0x0001;       // SMB2_NEGOTIATE_SIGNING_ENABLED
    public int capabilities;
    public int channel;
    public long previousSessionId;
    public byte[] securityBuffer = new byte[0];

    public Smb2SessionSetupRequest() {
        super(Smb2Command.SESSION_SETUP);
    }

    public Smb2SessionSetupRequest(byte[] securityBuffer, int securityMode, int capabilities) {
        this();
        if (securityBuffer != null) this.securityBuffer = securityBuffer;
        this.securityMode = securityMode;
        this.capabilities = capabilities;
    }

    @Override
    public void encodeBody(Buf b) {
        // A null token is sent as an empty one, with SecurityBufferLength 0.
        byte[] token = securityBuffer == null ? new byte[0] : securityBuffer;
        b.writeShort(STRUCTURE_SIZE);
        b.writeByte(flags);
        b.writeByte(securityMode);
        b.writeInt(capabilities);
        b.writeInt(channel);
        int offPos = b.position();
        b.writeShort(0);                // SecurityBufferOffset (patched)
        b.writeShort(token.length);     // SecurityBufferLength
        b.writeLong(previousSessionId);
        // The offset is the header size plus the 24 fixed body bytes written so far, which is
        // where the token starts.
        b.writeShortAt(offPos, b.position());   // security buffer follows directly
        b.writeBytes(token);
    }

    @Override
    public void decodeBody(Buf b) {
        expectStructureSize(b, STRUCTURE_SIZE, "SESSION_SETUP request");
        flags = b.readUByte();
        securityMode = b.readUByte();
        capabilities = b.readInt();
        channel = b.readInt();
        int secOff = b.readUShort();
        int secLen = b.readUShort();
        previousSessionId = b.readLong();
        // Reset first, so a zero length leaves an empty token rather than one from a previous
        // decode.
        securityBuffer = new byte[0];
        if (secLen > 0) {
            // An offset inside the header, or a token ending past the PDU, is rejected; in a
            // 120-byte PDU, offset 88 with length 40 ends at 128 and fails.
            if (secOff < Smb2Header.SIZE || (long) secOff + secLen > b.limit())
                throw new Smb2DecodeException("SESSION_SETUP request security buffer at offset "
                        + secOff + " length " + secLen + " lies outside the " + b.limit() + "-byte PDU");
            b.position(secOff);
            securityBuffer = b.readBytes(secLen);
        }
    }

    /**
     * The header and request structure fit a default buffer, but the negotiation token can be
     * large. Reserve the header, the structure and the token plus a margin, with the default
     * as the floor.
     */
    @Override
    public int suggestedBufferSize() {
        int tokenLen = securityBuffer == null ? 0 : securityBuffer.length;
        // With a 64-byte header, a 1000-byte token gives 64 + 25 + 1000 + 8 = 1097; tokens up to
        // 415 bytes stay at the 512 floor.
        int raw = Smb2Header.SIZE + STRUCTURE_SIZE + tokenLen + 8;   // +8: pad margin
        return Math.max(512, raw);
    }

    @Override public Smb2Response createResponse() { return new Smb2SessionSetupResponse(); }
}
