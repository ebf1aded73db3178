package net.garnolia.client.smb2;

import net.garnolia.client.util.Buf;

/** SMB2 WRITE response - the count of bytes written. */
public final class Smb2WriteResponse extends Smb2Response {

    /** Fixed StructureSize of the write response. */
    public static final int STRUCTURE_SIZE = 17;

    /** The number of bytes written by the server. */
    public long count;
    /** The number of bytes remaining to be written. */
    public long remaining;
    /** Offset to the write channel info block. */
    public int writeChannelInfoOffset;
    /** Length of the write channel info block. */
    public int writeChannelInfoLength;

    public Smb2WriteResponse() {
        super(Smb2Command.WRITE);
    }

    @Override
    public void decodeBody(Buf b) {
        expectStructureSize(b, STRUCTURE_SIZE, "WRITE response");
        b.skip(2);  // Reserved
        // Count is uint32, held in a long so it never reads as negative.
        this.count = b.readUInt();
        this.remaining = b.readUInt();
        this.writeChannelInfoOffset = b.readUShort();
        this.writeChannelInfoLength = b.readUShort();
    }

    @Override
    public void encodeBody(Buf b) {
        b.writeShort(STRUCTURE_SIZE);
        b.writeShort(0);  // Reserved
        b.writeUInt(count);
        b.writeUInt(remaining);
        b.writeShort(writeChannelInfoOffset);
        b.writeShort(writeChannelInfoLength);
        // The fixed fields are 2+2+4+4+2+2 = 16 bytes, and this byte brings the body to 17.
        b.writeByte(0);  // one padding byte completes the 17-byte structure
    }

    /** WRITE replies are fixed-size, so one buffer covers every reply. */
    @Override
    public int suggestedBufferSize() {
        return Smb2Header.SIZE + STRUCTURE_SIZE;
    }

    @Override
    public String toString() {
        return "WRITE response[" + count + " bytes]";
    }
}
