package net.garnolia.client.smb2;

import net.garnolia.client.util.Buf;

/**
 * SMB2 FLUSH Request (MS-SMB2 2.2.17).
 *
 * <p>Fixed body is 24 bytes total:
 *
 * <pre>
 *   Offset  Size  Field
 *    0       2    StructureSize (24)
 *    2       2    Reserved1
 *    4       4    Reserved2
 *    8      16    FileId
 * </pre>
 */
public final class Smb2FlushRequest extends Smb2Request {

    public static final int STRUCTURE_SIZE = 24;

    public byte[] fileId;

    public Smb2FlushRequest() {
        super(Smb2Command.FLUSH);
    }

    public Smb2FlushRequest(byte[] fileId) {
        this();
        // The array is stored as given, not copied.
        this.fileId = fileId;
    }

    @Override
    public void encodeBody(Buf b) {
        // Checked before any byte is written, so a bad fileId leaves the buffer untouched.
        if (fileId == null || fileId.length != 16) {
            throw new IllegalStateException("FLUSH: fileId must be 16 bytes");
        }
        b.writeShort(STRUCTURE_SIZE);
        b.writeShort(0); // Reserved1
        b.writeInt(0);   // Reserved2
        b.writeBytes(fileId, 0, 16);
    }

    @Override
    public void decodeBody(Buf b) {
        expectStructureSize(b, STRUCTURE_SIZE, "FLUSH request");
        b.skip(2); // Reserved1
        b.skip(4); // Reserved2
        fileId = b.readRaw16();
    }

    @Override
    public Smb2Response createResponse() {
        return new Smb2FlushResponse();
    }

    /** Header (64) + the 24-byte body = 88 bytes. */
    @Override
    public int suggestedBufferSize() {
        return Smb2Header.SIZE + STRUCTURE_SIZE;
    }
}
