package net.garnolia.client.smb2;

import net.garnolia.client.util.Buf;

/**
 * READ request. The response carries the bytes.
 *
 * <p>{@link #FLAG_READ_UNBUFFERED} asks the server to bypass its cache and perform the I/O
 * directly.
 */
public final class Smb2ReadRequest extends Smb2Request {

    public static final int STRUCTURE_SIZE = 49;
    /**
     * 0x50 asks for the data to start 80 bytes into the response.
     */
    public static final int DEFAULT_PADDING = 0x50;
    /** Flags bit: opt into unbuffered I/O on the server. */
    public static final int FLAG_READ_UNBUFFERED = 0x01;
    /** Flags bit: ask the server to return the response compressed. */
    public static final int FLAG_REQUEST_COMPRESSED = 0x02;

    /** Requested offset of the data in the response. */
    public int padding = DEFAULT_PADDING;
    public int flags;
    /** Bytes requested. */
    public int length;
    public long offset;
    /** 16-byte FileId of the open file to read from. */
    public byte[] fileId;
    public int minimumCount;
    public int remainingBytes;

    public Smb2ReadRequest() {
        super(Smb2Command.READ);
    }

    /**
     * The array is stored as given, not copied, so later changes to it show up in the encoded
     * request.
     */
    public Smb2ReadRequest(byte[] fileId, long offset, int length) {
        this();
        this.fileId = fileId;
        this.offset = offset;
        this.length = length;
    }

    /* StructureSize(2) Padding(1) Flags(1) Length(4) Offset(8) FileId(16) MinCount(4) Channel(4)=0 RemainingBytes(4) ChannelInfoOffset(2)=0 ChannelInfoLength(2)=0 Buffer(1). */
    @Override
    public void encodeBody(Buf b) {
        // Checked before any byte is written, so a bad FileId leaves b unchanged.
        if (fileId == null || fileId.length != 16) {
            throw new IllegalStateException("READ: fileId must be 16 bytes");
        }
        b.writeShort(STRUCTURE_SIZE);
        b.writeByte(padding);
        b.writeByte(flags);
        b.writeInt(length);
        b.writeLong(offset);
        b.writeBytes(fileId, 0, 16);
        b.writeInt(minimumCount);
        b.writeInt(0); // Channel = NONE
        b.writeInt(remainingBytes);
        b.writeShort(0); // ChannelInfoOffset = 0
        b.writeShort(0); // ChannelInfoLength = 0
        // This byte keeps the body at the 49-byte structure size, although no channel info is
        // sent.
        b.writeByte(0); // Buffer[1] (zero-length channel buffer)
    }

    @Override
    public void decodeBody(Buf b) {
        expectStructureSize(b, STRUCTURE_SIZE, "READ request");
        padding = b.readUByte();
        flags = b.readUByte();
        long requested = b.readUInt();
        // Length is unsigned on the wire. Values above Integer.MAX_VALUE are rejected, so the int
        // field never goes negative after a decode.
        if (requested > Integer.MAX_VALUE) {
            throw new Smb2DecodeException("READ request: Length " + requested + " out of range");
        }
        length = (int) requested;
        offset = b.readLong();
        fileId = b.readRaw16();
        minimumCount = b.readInt();
        // The channel fields are skipped, and the trailing buffer byte is never read.
        b.skip(4); // Channel
        remainingBytes = b.readInt();
        b.skip(2); // ChannelInfoOffset
        b.skip(2); // ChannelInfoLength
    }

    @Override
    public Smb2Response createResponse() {
        return new Smb2ReadResponse();
    }

    @Override
    public int creditCharge() {
        // Credits scale with the number of bytes requested.
        return creditsFor(length);
    }

    /* Header plus the fixed body. */
    @Override
    public int suggestedBufferSize() {
        return Smb2Header.SIZE + STRUCTURE_SIZE;
    }

    @Override
    public String toString() {
        return "READ[" + length + " bytes @ " + offset + "]";
    }
}
