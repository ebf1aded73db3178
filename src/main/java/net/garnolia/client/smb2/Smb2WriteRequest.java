package net.garnolia.client.smb2;

import net.garnolia.client.util.Buf;

/** SMB2 WRITE request - writes {@link #dataLength} bytes of {@link #data} at {@link #offset}. */
public final class Smb2WriteRequest extends Smb2Request {

    /** Fixed StructureSize of the write request. */
    public static final int STRUCTURE_SIZE = 49;

    /** Flag bits for {@link #flags} (WriteThrough, WriteUnbuffered). */
    public static final int FLAG_WRITE_THROUGH = 0x01;
    public static final int FLAG_WRITE_UNBUFFERED = 0x02;

    private static final byte[] EMPTY = new byte[0];

    /** Byte offset in the file where the data is written. */
    public long offset;
    /** The 16-byte file handle. */
    public byte[] fileId;
    /** Buffer providing the payload; only the range {@code [dataOffset, dataOffset + dataLength)} is written. */
    public byte[] data;
    public int dataOffset;
    public int dataLength;
    /** Count of eventual further write data (Remaining). */
    public int remainingBytes;
    /** FLAG_WRITE_* mask: WriteThrough / WriteUnbuffered. */
    public int flags;

    public Smb2WriteRequest() {
        // The value 9 is the SMB2 WRITE command code, and Smb2WriteResponse passes the same value.
        super(Smb2Command.WRITE);
    }

    /**
     * Convenience constructor that writes the whole of {@code data} to the file handle at {@code offset}.
     *
     * @param fileId the 16-byte file handle to write to
     * @param offset byte offset in the file where the data is written
     * @param data   the complete payload to write
     */
    public Smb2WriteRequest(byte[] fileId, long offset, byte[] data) {
        // A null array becomes a zero-length write. Validation accepts that, and encodeBody then
        // sends one padding byte.
        this(fileId, offset, data, 0, data == null ? 0 : data.length);
    }

    /**
     * Writes {@code length} bytes of {@code data} starting at {@code dataOffset}.
     *
     * @param fileId     the 16-byte file handle to write to
     * @param offset     byte offset in the file where the data is written
     * @param data       the buffer holding the payload
     * @param dataOffset index of the first byte to write
     * @param length     number of bytes to write
     */
    public Smb2WriteRequest(byte[] fileId, long offset, byte[] data, int dataOffset, int length) {
        // Nothing is checked here. The fileId size and the payload range are only validated when
        // encodeBody runs.
        this();
        this.fileId = fileId;
        this.offset = offset;
        this.data = data;
        this.dataOffset = dataOffset;
        this.dataLength = length;
    }

    @Override
    public void encodeBody(Buf b) {
        if (fileId == null || fileId.length != 16) {
            throw new IllegalStateException("WRITE: fileId must be 16 bytes");
        }
        // Because && binds tighter than ||, this rejects a negative length. A zero length passes
        // even with null data. Any other length needs data to cover dataOffset + dataLength.
        if (dataLength < 0 || dataLength > 0 && (data == null || dataOffset + dataLength > data.length)) {
            throw new IllegalStateException("WRITE: payload range " + dataOffset + "+" + dataLength
                    + " is outside the supplied array");
        }
        b.writeShort(STRUCTURE_SIZE);
        // DataOffset - a placeholder, patched once the payload position is known
        int dataOffsetField = b.position();
        b.writeShort(0);
        b.writeInt(dataLength);
        b.writeLong(offset);
        b.writeBytes(fileId, 0, 16);
        b.writeInt(0);  // Channel
        b.writeInt(remainingBytes);
        b.writeShort(0);  // WriteChannelInfoOffset - none
        b.writeShort(0);  // WriteChannelInfoLength - none
        b.writeInt(flags);
        // a zero-length write is a single zero padding byte
        b.writeShortAt(dataOffsetField, b.position());
        if (dataLength == 0) {
            // StructureSize 49 counts the 48 fixed bytes plus one Buffer byte, so the body never
            // ends at the fixed part.
            b.writeByte(0);
        } else {
            b.writeBytes(data, dataOffset, dataLength);
        }
    }

    @Override
    public void decodeBody(Buf b) {
        expectStructureSize(b, STRUCTURE_SIZE, "WRITE request");
        int wireDataOffset = b.readUShort();
        // Length is read as uint32 into a long, so values above Integer.MAX_VALUE can be rejected
        // instead of wrapping negative.
        long length = b.readUInt();
        this.offset = b.readLong();
        this.fileId = b.readRaw16();
        b.skip(4);  // Channel
        this.remainingBytes = b.readInt();
        b.skip(2);  // WriteChannelInfoOffset
        b.skip(2);  // WriteChannelInfoLength
        this.flags = b.readInt();
        // This bound is what makes the (int) cast of length below lossless.
        if (length > Integer.MAX_VALUE) {
            throw new Smb2DecodeException("WRITE request: Length " + length + " out of range");
        }
        // An empty write leaves DataOffset unchecked, because no payload byte is referenced.
        if (length == 0) {
            this.data = EMPTY;
            this.dataOffset = 0;
            this.dataLength = 0;
            return;
        }
        // DataOffset is relative to the start of the 64-byte SMB2 header - the payload lies at the tail of the PDU
        if (wireDataOffset < Smb2Header.SIZE || wireDataOffset + length > b.limit()) {
            throw new Smb2DecodeException("WRITE request: payload at " + wireDataOffset + "+" + length
                    + " runs past the PDU end " + b.limit());
        }
        // DataOffset is used directly as an index into b.array(), so that array must begin at the
        // SMB2 header.
        this.data = b.array();
        this.dataOffset = wireDataOffset;
        this.dataLength = (int) length;
    }

    /**
     * Copies out the payload of this request as a fresh array.
     *
     * @return a copy of exactly {@link #dataLength} bytes
     */
    public byte[] payload() {
        // Every empty payload returns the same shared zero-length array.
        if (dataLength == 0) {
            return EMPTY;
        }
        byte[] out = new byte[dataLength];
        System.arraycopy(data, dataOffset, out, 0, dataLength);
        return out;
    }

    @Override
    public Smb2Response createResponse() {
        return new Smb2WriteResponse();
    }

    /** Charges credits by payload size. */
    @Override
    public int creditCharge() {
        return creditsFor(dataLength);
    }

    /** The payload rides in the PDU, so size the buffer to the payload plus the header and fixed fields. */
    @Override
    public int suggestedBufferSize() {
        // 112 is the 64-byte header plus 48 fixed bytes. The max keeps room for the padding byte
        // of an empty write: 0 gives 113, and 4096 gives 4208.
        return 112 + Math.max(1, dataLength);
    }

    @Override
    public String toString() {
        return "WRITE[" + dataLength + " bytes @ " + offset + "]";
    }
}
