package net.garnolia.client.smb2;

import net.garnolia.client.util.Buf;

/**
 * SMB2 FLUSH Response (MS-SMB2 2.2.18).
 *
 * <pre>
 *   Offset  Size  Field
 *    0       2    StructureSize (4)
 *    2       2    Reserved
 * </pre>
 */
public final class Smb2FlushResponse extends Smb2Response {

    public static final int STRUCTURE_SIZE = 4;

    public Smb2FlushResponse() {
        super(Smb2Command.FLUSH);
    }

    @Override
    public void decodeBody(Buf b) {
        // The 4-byte body is fully consumed here. Reserved is skipped and never stored.
        expectStructureSize(b, STRUCTURE_SIZE, "FLUSH response");
        b.skip(2); // Reserved
    }

    @Override
    public void encodeBody(Buf b) {
        b.writeShort(STRUCTURE_SIZE);
        b.writeShort(0); // Reserved
    }

    /** Header (64) + the 4-byte body = 68 bytes. */
    @Override
    public int suggestedBufferSize() {
        return Smb2Header.SIZE + STRUCTURE_SIZE;
    }
}
