package net.garnolia.client.smb2;

import net.garnolia.client.util.Buf;

/**
 * SMB2 CLOSE Request (MS-SMB2 2.2.15).
 *
 * Closes a file handle obtained earlier from CREATE. Setting
 * {@link #FLAG_POSTQUERY_ATTRIB} in {@code flags} makes the server return
 * the file's final attributes in the response — saves a separate
 * QUERY_INFO call.
 *
 * <p><b>Wire layout after the Smb2Header:</b>
 * <pre>
 *   USHORT StructureSize (24)
 *   USHORT Flags
 *   ULONG  Reserved (MUST be 0)
 *   FILEID FileId (16 bytes)
 * </pre>
 */
public final class Smb2CloseRequest extends Smb2Request {

    /** Wire StructureSize. */
    public static final int STRUCTURE_SIZE = 24;

    /** {@code SMB2_CLOSE_FLAG_POSTQUERY_ATTRIB}: return final attributes. */
    public static final int FLAG_POSTQUERY_ATTRIB = 0x0001;

    /** Flags: just {@link #FLAG_POSTQUERY_ATTRIB} or 0. */
    public int flags;

    /** 16-byte FileId returned by a previous CREATE. */
    public byte[] fileId;

    /**
     * New empty request (caller sets fields, then encodes).
     */
    public Smb2CloseRequest() {
        super(Smb2Command.CLOSE);
    }

    /**
     * @param fileId the 16-byte FileId from CREATE
     */
    public Smb2CloseRequest(byte[] fileId) {
        // The caller's array is stored as given, not copied.
        this();
        this.fileId = fileId;
    }

    /**
     * @param fileId                from CREATE
     * @param returnFinalAttributes adds {@link #FLAG_POSTQUERY_ATTRIB}
     */
    public Smb2CloseRequest(byte[] fileId, boolean returnFinalAttributes) {
        this(fileId);
        if (returnFinalAttributes) {
            // flags is set only when requested, so it stays 0 otherwise.
            this.flags = FLAG_POSTQUERY_ATTRIB;
        }
    }

    // ========== Encode / decode ==========

    /** Encodes this body. */
    @Override public void encodeBody(Buf b) {
        // The check runs before anything is written, so a null or wrong-length FileId leaves b
        // untouched.
        if (fileId == null || fileId.length != 16) {
            throw new IllegalStateException("CLOSE: fileId must be 16 bytes");
        }
        b.writeShort(STRUCTURE_SIZE);
        // flags is written as-is; no bits other than FLAG_POSTQUERY_ATTRIB are masked off.
        b.writeShort(flags);
        b.writeInt(0);                                             // Reserved
        b.writeBytes(fileId, 0, 16);
    }

    /** Decodes the body (PDU already consumed by dispatch). */
    @Override public void decodeBody(Buf b) {
        expectStructureSize(b, STRUCTURE_SIZE, "CLOSE request");
        this.flags = b.readUShort();
        b.skip(4);                                                 // Reserved
        this.fileId = b.readRaw16();
    }

    /** Returns a new {@link Smb2CloseResponse}. */
    @Override public Smb2Response createResponse() {
        return new Smb2CloseResponse();
    }

    /** {@inheritDoc} */
    @Override public int suggestedBufferSize() {
        // CLOSE has no variable part, so 64 + 24 = 88 bytes is exact.
        return Smb2Header.SIZE + STRUCTURE_SIZE;
    }
}
