package net.garnolia.client.smb2;

import net.garnolia.client.util.Buf;

/**
 * The 64-byte SMB2/SMB3 packet header (SMB2_Packet_Header, [MS-SMB2 2.2.1.2]).
 *
 * <p>Layout (all multi-byte integers little-endian):
 *
 * <pre>
 *   Offset  Size  Field
 *    0       4    ProtocolId       0xFE 'S' 'M' 'B'
 *    4       2    StructureSize    always 64
 *    6       2    CreditCharge
 *    8       4    Status / ChannelSequence+Reserved
 *   12       2    Command
 *   14       2    CreditRequest/Response
 *   16       4    Flags
 *   20       4    NextCommand      offset to next chained header (0 = last)
 *   24       8    MessageId
 *   32       4    Reserved
 *   36       4    TreeId
 *   40       8    SessionId
 *   48      16    Signature
 * </pre>
 *
 * <p>The async variant rearranges bytes 32..40 into an 8-byte AsyncId; we model
 * the sync layout here and add {@link #asyncId} for the async case so encode/decode
 * stays explicit and audit-friendly.
 */
public final class Smb2Header {

    /** Total fixed header size. */
    public static final int SIZE = 64;

    /** ProtocolId (0xFE 'S' 'M' 'B'). */
    public static final int PROTOCOL_ID = 0xFE_53_4D_42;

    /** Offset of the Signature within the header. */
    public static final int SIGNATURE_OFFSET = 48;

    /** Signature length. */
    public static final int SIGNATURE_SIZE = 16;

    /** Flags bits ([MS-SMB2 2.2.1.2]). */
    public static final int FLAGS_SERVER_TO_REDIR  = 0x0000_0001; // this is a response
    public static final int FLAGS_ASYNC_COMMAND    = 0x0000_0002; // async: AsyncId present
    public static final int FLAGS_RELATED_OPERATIONS = 0x0000_0004;
    public static final int FLAGS_SIGNED           = 0x0000_0008;
    /**
     * The priority value occupies bits 4..6 of Flags.
     */
    public static final int FLAGS_PRIORITY_MASK    = 0x0000_0070;
    public static final int FLAGS_DFS_OPERATIONS   = 0x1000_0000;
    public static final int FLAGS_REPLAY_OPERATION = 0x2000_0000;

    public int creditCharge;
    public int status;            // meaningful for responses
    public int command;           // Smb2Command
    /**
     * By default a request asks for one credit.
     */
    public int credits = 1;       // request: credits requested; response: credits granted
    public int flags;
    public int nextCommand;       // 0 when not compounded
    public long messageId;
    public int treeId;            // sync variant; 0 on async
    public long asyncId;          // async variant
    public long sessionId;
    public byte[] signature = new byte[SIGNATURE_SIZE];

    public Smb2Header() {
    }

    public Smb2Header(int command) {
        this.command = command;
    }

    public boolean isAsync() {
        return (flags & FLAGS_ASYNC_COMMAND) != 0;
    }

    public boolean isResponse() {
        return (flags & FLAGS_SERVER_TO_REDIR) != 0;
    }

    public boolean isSigned() {
        return (flags & FLAGS_SIGNED) != 0;
    }

    public void encode(Buf b) {
        // Written byte by byte because PROTOCOL_ID written as a little-endian int would come out
        // in reverse order.
        b.writeByte(0xFE).writeByte('S').writeByte('M').writeByte('B');
        b.writeShort(SIZE);
        b.writeShort(creditCharge);
        b.writeInt(status);            // for a response this IS the status
        b.writeShort(command);
        b.writeShort(credits);
        b.writeInt(flags);
        b.writeInt(nextCommand);
        b.writeLong(messageId);
        // Set flags before encoding. FLAGS_ASYNC_COMMAND decides whether bytes 32..39 carry
        // asyncId or Reserved plus treeId, and the other field is not written.
        if (isAsync()) {
            b.writeLong(asyncId);      // bytes 32..40
        } else {
            b.writeInt(0);             // Reserved
            b.writeInt(treeId);        // bytes 36..40
        }
        b.writeLong(sessionId);
        b.writeBytes(signature, 0, SIGNATURE_SIZE);
    }

    public static Smb2Header decode(Buf b) {
        int start = b.position();
        // Each byte is checked and the starting offset is reported, so a failure inside a compound
        // chain shows where parsing went wrong.
        int p0 = b.readUByte(), p1 = b.readUByte(), p2 = b.readUByte(), p3 = b.readUByte();
        if (p0 != 0xFE || p1 != 'S' || p2 != 'M' || p3 != 'B') {
            throw new Smb2DecodeException(String.format(
                    "not an SMB2 header at offset %d: %02X %02X %02X %02X", start, p0, p1, p2, p3));
        }
        int structureSize = b.readUShort();
        if (structureSize != SIZE) {
            throw new Smb2DecodeException("bad SMB2 header StructureSize " + structureSize);
        }
        Smb2Header h = new Smb2Header();
        h.creditCharge = b.readUShort();
        h.status = b.readInt();
        h.command = b.readUShort();
        h.credits = b.readUShort();
        h.flags = b.readInt();
        h.nextCommand = b.readInt();
        h.messageId = b.readLong();
        // This relies on flags having been read at offset 16 first, because the layout of bytes
        // 32..39 depends on it.
        if (h.isAsync()) {
            h.asyncId = b.readLong();
        } else {
            b.skip(4);                 // Reserved
            h.treeId = b.readInt();
        }
        h.sessionId = b.readLong();
        h.signature = b.readBytes(SIGNATURE_SIZE);
        return h;
    }

    /** Cheap check: does a buffer start with the SMB2 protocol id? */
    public static boolean looksLikeSmb2(byte[] pdu) {
        // Java bytes are signed, so 0xFE is compared after masking. pdu must not be null.
        return pdu.length >= 4
                && (pdu[0] & 0xFF) == 0xFE && pdu[1] == 'S' && pdu[2] == 'M' && pdu[3] == 'B';
    }

    @Override
    public String toString() {
        return Smb2Command.name(command)
                + "[mid=" + messageId
                + " tid=" + treeId
                + " sid=" + Long.toHexString(sessionId)
                + " credits=" + credits
                + (status != 0 ? " status=" + NtStatus.name(status) : "")
                + (isSigned() ? " signed" : "")
                + (isAsync() ? " async" : "")
                + "]";
    }
}
