package net.garnolia.client.smb2;

import java.util.ArrayList;
import java.util.List;

import net.garnolia.client.util.Buf;
import net.garnolia.client.util.Hex;

/**
 * The server's negotiation reply. A request may advertise several dialects; this is the one the
 * server picked. It also conveys the security mode (whether signing is required), the server's GUID
 * and size limits, the spnego security token, and the list of negotiate contexts.
 */
public final class Smb2NegotiateResponse extends Smb2Response {

    /**
     * Fixed body length: 64 bytes plus one byte standing for the variable buffer. decodeBody
     * rejects any other StructureSize before reading a field.
     */
    public static final int STRUCTURE_SIZE = 65;

    public int securityMode;
    public int dialectRevision;
    public int negotiateContextCount;
    public byte[] serverGuid = new byte[16];
    public int capabilities;
    public long maxTransactSize, maxReadSize, maxWriteSize;
    public long systemTime, serverStartTime;
    /*
     * SecurityBufferOffset:ushort (from the start of the SMB2 header) and SecurityBufferLength:ushort -- the spnego token.
     */
    public int securityBufferOffset;
    public int securityBufferLength;
    /**
     * SMB 3.1.1: NegotiateContextOffset. 0 for earlier dialects.
     */
    public int negotiateContextOffset;

    public byte[] securityBuffer = new byte[0];
    public final List<Smb2NegotiateContext> contexts = new ArrayList<>();

    public Smb2NegotiateResponse() {
        super(Smb2Command.NEGOTIATE);
    }

    /**
     * Reads the fixed 64-byte body in wire order, then jumps to the security buffer and, for 3.1.1
     * only, to the negotiate contexts. Positions in b count from the start of the SMB2 header.
     */
    @Override
    public void decodeBody(Buf b) {
        expectStructureSize(b, STRUCTURE_SIZE, "NEGOTIATE response");
        this.securityMode = b.readUShort();
        this.dialectRevision = b.readUShort();
        int contextCountOrReserved = b.readUShort(); // NegotiateContextCount in 3.1.1; Reserved otherwise
        this.serverGuid = b.readRaw16();
        this.capabilities = b.readInt();
        this.maxTransactSize = b.readUInt();
        this.maxReadSize = b.readUInt();
        this.maxWriteSize = b.readUInt();
        this.systemTime = b.readFileTime();
        this.serverStartTime = b.readFileTime();
        this.securityBufferOffset = b.readUShort();
        this.securityBufferLength = b.readUShort();
        long contextOffsetOrReserved = b.readUInt(); // NegotiateContextOffset in 3.1.1; Reserved otherwise

        // The two fields that are reserved before 3.1.1 are kept only for 3.1.1. A nonzero
        // reserved value from an older dialect is ignored, and no contexts are decoded.
        boolean is311 = this.dialectRevision == Smb2Dialect.SMB_3_1_1.value();
        this.negotiateContextCount = is311 ? contextCountOrReserved : 0;
        this.negotiateContextOffset = is311 ? (int) contextOffsetOrReserved : 0;

        // Reset first so a reused instance never keeps an earlier token when this reply carries
        // none.
        this.securityBuffer = new byte[0];
        if (securityBufferLength > 0) {
            // The token lies 'securityBufferOffset' bytes from the start of the SMB2 header.
            checkRange(b, securityBufferOffset, securityBufferLength, "security buffer");
            b.position(securityBufferOffset);
            this.securityBuffer = b.readBytes(securityBufferLength);
        }

        // Cleared for the same reason, so contexts from an earlier decode never survive.
        this.contexts.clear();
        if (this.negotiateContextCount > 0 && this.negotiateContextOffset > 0) {
            // NegotiateContextOffset is measured from the start of the SMB2 header, like the
            // security buffer.
            checkRange(b, this.negotiateContextOffset, 8, "negotiate contexts");
            b.position(this.negotiateContextOffset);
            this.contexts.addAll(Smb2NegotiateContext.decodeList(b, this.negotiateContextCount));
        }
    }

    /**
     * Writes the fixed fields, then patches both offsets once their positions are known. The
     * offset, length and count fields are updated to match what was written.
     */
    @Override
    public void encodeBody(Buf b) {
        // Checked before any byte is written, so a bad GUID leaves b unchanged.
        if (serverGuid == null || serverGuid.length != 16) {
            throw new IllegalStateException(
                    "ServerGuid must be exactly 16 bytes, was " + (serverGuid == null ? "null" : String.valueOf(serverGuid.length)));
        }
        byte[] token = securityBuffer == null ? new byte[0] : securityBuffer;
        boolean is311 = dialectRevision == Smb2Dialect.SMB_3_1_1.value();
        // Contexts are written only for 3.1.1 with at least one context; otherwise the count and
        // offset go out as 0.
        boolean writeContexts = is311 && !contexts.isEmpty();

        b.writeShort(STRUCTURE_SIZE);
        b.writeShort(securityMode);
        b.writeShort(dialectRevision);
        // NegotiateContextCount in 3.1.1; Reserved otherwise
        b.writeShort(writeContexts ? contexts.size() : 0);

        b.writeBytes(serverGuid, 0, 16);
        b.writeInt(capabilities);
        b.writeUInt(maxTransactSize);
        b.writeUInt(maxReadSize);
        b.writeUInt(maxWriteSize);
        b.writeFileTime(systemTime);
        b.writeFileTime(serverStartTime);

        // SecurityBufferOffset/Length followed by NegotiateContextOffset when 3.1.1, else 4 reserved bytes.
        int security = b.position();
        b.writeShort(0); // SecurityBufferOffset -- patched
        b.writeShort(token.length); // SecurityBufferLength
        int neg = b.position();
        b.writeInt(0); // NegotiateContextOffset (3.1.1) / Reserved (earlier) -- patched

        // The token follows the fixed body directly, at 64 + 64 = 128 with the header at position
        // 0. The offset is patched in even when the token is empty.
        securityBufferOffset = b.position();
        securityBufferLength = token.length;
        b.writeShortAt(security, securityBufferOffset);
        b.writeBytes(token);

        negotiateContextCount = writeContexts ? contexts.size() : 0;
        if (writeContexts) {
            // Contexts start on an 8-byte boundary. For example, a 74-byte token ends at 202, so
            // the first context goes at 208.
            b.align(8);
            negotiateContextOffset = b.position();
            b.writeIntAt(neg, negotiateContextOffset);
            Smb2NegotiateContext.encodeList(b, contexts);
        } else {
            negotiateContextOffset = 0;
        }
    }

    /**
     * The 64-byte header and the 65-byte structure make 129, plus the token, the contexts and 8
     * spare bytes, never below 512.
     */
    @Override
    public int suggestedBufferSize() {
        int ctx = securityBuffer == null ? 0 : securityBuffer.length;
        for (Smb2NegotiateContext c : contexts) ctx += c.size() + 8; // + per-context header and padding
        return Math.max(512, 129 + ctx + 8);
    }

    /** Validates that a buffer run lies inside this PDU before any read. */
    private static void checkRange(Buf b, int offset, int length, String what) {
        // An offset below 64 would point into the header, and the long sum keeps offset + length
        // from wrapping. Example: offset 128 with length 100 in a 200-byte PDU fails.
        if (offset < Smb2Header.SIZE || (long) offset + length > b.limit()) {
            throw new Smb2DecodeException("NEGOTIATE response " + what + " at offset " + offset + " length " + length
                    + " lies outside the " + b.limit() + "-byte PDU");
        }
    }

    /** The selected dialect, or null if it is a revision this client does not recognize. */
    public Smb2Dialect dialect() {
        return Smb2Dialect.of(dialectRevision);
    }

    public boolean signingEnabled() {
        return (securityMode & 1) != 0;
    }

    public boolean signingRequired() {
        return (securityMode & 2) != 0;
    }

    public boolean supportsDfs() {
        return (capabilities & 1) != 0;
    }

    public boolean supportsLargeMtu() {
        return (capabilities & 4) != 0;
    }

    public boolean supportsLeasing() {
        return (capabilities & 2) != 0;
    }

    /** Whether the server advertises the encryption capability. */
    public boolean supportsEncryptionCapability() {
        return (capabilities & 0x40) != 0;
    }

    /**
     * Whether this server is willing to let the underlying transport perform signing and encryption
     * (transport capabilities negotiate context). Always false before 3.1.1, where no negotiate
     * contexts are decoded.
     */
    public boolean acceptsTransportLevelSecurity() {
        Smb2NegotiateContext c = context(6);
        return c != null && (Smb2NegotiateContext.transportFlags(c.data) & 1) != 0;
    }

    /** The first negotiate context of the given type, or null. */
    public Smb2NegotiateContext context(int contextType) {
        // First match wins; a later context of the same type is ignored.
        for (Smb2NegotiateContext c : contexts) {
            if (c.type == contextType) return c;
        }
        return null;
    }

    /** The selected preauth hash algorithm, or 0 if none was negotiated. */
    public int hashAlgorithm() {
        Smb2NegotiateContext c = context(1);
        return c == null ? 0 : c.hashAlgorithm();
    }

    /** The selected cipher, or 0 if none was negotiated (and always 0 before 3.1.1). */
    public int cipherId() {
        Smb2NegotiateContext c = context(2);
        return c == null ? 0 : c.cipherId();
    }

    @Override
    public String toString() {
        Smb2Dialect d = dialect();
        // An unrecognized revision prints as four hex digits, e.g. 0x1234.
        String rev = d != null ? d.toString() : String.format("0x%04X", dialectRevision);
        // Required wins over enabled when both bits are set.
        return "Smb2NegotiateResponse[" + rev + " guid=" + Hex.guid(serverGuid) + " maxRead=" + maxReadSize
                + " maxWrite=" + maxWriteSize + " maxTrans=" + maxTransactSize + (signingRequired() ? " signingRequired" : signingEnabled() ? " signingEnabled" : "")
                + (cipherId() != 0 ? " cipher=0x" + Integer.toHexString(cipherId()) : "") + " token=" + securityBuffer.length + "B]";
    }
}
