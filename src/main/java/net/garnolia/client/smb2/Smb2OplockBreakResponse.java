package net.garnolia.client.smb2;

import net.garnolia.client.util.Buf;

/**
 * OPLOCK_BREAK reply: the server's answer to an oplock break acknowledgment. Wire layout identical
 * to the notification -- StructureSize(2), OplockLevel(1), Reserved(1), Reserved2(4), FileId(16) =
 * 24 bytes.
 */
public final class Smb2OplockBreakResponse extends Smb2Response {

    public static final int STRUCTURE_SIZE = 24;

    /** Level the client may now cache under (echo of the ack's level). */
    public int oplockLevel;
    /** 16-byte FileId of the affected file. */
    public byte[] fileId = new byte[16];

    public Smb2OplockBreakResponse() {
        super(Smb2Command.OPLOCK_BREAK);
    }

    @Override
    public void decodeBody(Buf b) {
        expectStructureSize(b, STRUCTURE_SIZE, "oplock break response");
        this.oplockLevel = b.readUByte();
        // Reserved bytes are skipped without checking their value.
        b.skip(1); // Reserved
        b.skip(4); // Reserved2
        this.fileId = b.readRaw16();
    }

    @Override
    public void encodeBody(Buf b) {
        // Checked before any byte is written, so b is unchanged on failure.
        if (fileId == null || fileId.length != 16) {
            throw new IllegalStateException("oplock break response: FileId must be 16 bytes");
        }
        b.writeShort(STRUCTURE_SIZE);
        b.writeByte(oplockLevel);
        b.writeByte(0); // Reserved
        b.writeInt(0); // Reserved2
        b.writeBytes(fileId, 0, 16);
    }

    @Override
    public int suggestedBufferSize() {
        return Smb2Header.SIZE + STRUCTURE_SIZE;
    }

    @Override
    public String toString() {
        return "OPLOCK_BREAK response[level=" + oplockLevel + "]";
    }
}
