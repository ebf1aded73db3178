package net.garnolia.client.smb2;

import net.garnolia.client.util.Buf;

/**
 * OPLOCK_BREAK notification: sent by the server when an oplock held by this client is broken. It
 * tells the client which file is affected and the level the oplock has been broken to.
 */
public final class Smb2OplockBreakNotification extends Smb2Response {

    public static final int STRUCTURE_SIZE = 24;

    /** New oplock level the client may now cache under. */
    public int oplockLevel;
    /** 16-byte FileId of the affected file. */
    public byte[] fileId = new byte[16];

    public Smb2OplockBreakNotification() {
        super(Smb2Command.OPLOCK_BREAK);
    }

    @Override
    public void decodeBody(Buf b) {
        expectStructureSize(b, STRUCTURE_SIZE, "oplock break notification");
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
            throw new IllegalStateException("oplock break notification: FileId must be 16 bytes");
        }
        b.writeShort(STRUCTURE_SIZE); // StructureSize 24
        b.writeByte(oplockLevel); // OplockLevel
        b.writeByte(0); // Reserved
        b.writeInt(0); // Reserved2
        b.writeBytes(fileId, 0, 16); // FileId
    }

    @Override
    public int suggestedBufferSize() {
        return Smb2Header.SIZE + STRUCTURE_SIZE;
    }

    @Override
    public String toString() {
        return "OPLOCK_BREAK notification[level=" + oplockLevel + "]";
    }
}
