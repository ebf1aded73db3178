package net.garnolia.client.smb2;

import net.garnolia.client.util.Buf;

/**
 * OPLOCK_BREAK acknowledgment: the client's reply confirming it has yielded to an oplock break.
 * It names the file (FileId) and the oplock level the client acknowledges.
 *
 * <p>The server's reply is decoded as a {@link Smb2OplockBreakResponse}.
 */
public final class Smb2OplockBreakAcknowledgment extends Smb2Request {

    /**
     * Fixed body length; decodeBody rejects any other StructureSize.
     */
    public static final int STRUCTURE_SIZE = 24;

    /** Oplock level being acknowledged. */
    public int oplockLevel = 0;
    /** 16-byte FileId of the file whose oplock is being returned. */
    public byte[] fileId;

    public Smb2OplockBreakAcknowledgment() {
        super(Smb2Command.OPLOCK_BREAK);
    }

    public Smb2OplockBreakAcknowledgment(byte[] fileId, int oplockLevel) {
        this();
        // The array is stored as given, not copied, so later changes to it show up in the encoded
        // request.
        this.fileId = fileId;
        this.oplockLevel = oplockLevel;
    }

    @Override
    public void encodeBody(Buf b) {
        // Checked before any byte is written, so a missing or short FileId leaves b unchanged.
        if (fileId == null || fileId.length != 16) {
            throw new IllegalStateException("OPLOCK_BREAK ack: FileId must be 16 bytes");
        }
        b.writeShort(STRUCTURE_SIZE); // StructureSize 24
        b.writeByte(oplockLevel); // OplockLevel
        b.writeByte(0); // Reserved
        b.writeInt(0); // Reserved2
        b.writeBytes(fileId, 0, 16); // FileId
    }

    @Override
    public void decodeBody(Buf b) {
        expectStructureSize(b, STRUCTURE_SIZE, "oplock break acknowledgment");
        oplockLevel = b.readUByte();
        b.skip(1); // Reserved
        b.skip(4); // Reserved2
        fileId = b.readRaw16();
    }

    @Override
    public Smb2Response createResponse() {
        return new Smb2OplockBreakResponse();
    }

    @Override
    public int suggestedBufferSize() {
        return Smb2Header.SIZE + STRUCTURE_SIZE;
    }

    @Override
    public String toString() {
        return "OPLOCK_BREAK ack[level=" + oplockLevel + "]";
    }
}
