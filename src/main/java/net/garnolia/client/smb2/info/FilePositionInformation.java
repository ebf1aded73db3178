/*
 * Reads and writes the eight-byte current offset of an open: decode checks that eight bytes
 * remain, then reads one long, and encode writes that long into an eight-byte buffer.
 */
package net.garnolia.client.smb2.info;

import net.garnolia.client.smb2.Smb2DecodeException;
import net.garnolia.client.util.Buf;

/**
 * The information class MS-FSCC calls FilePositionInformation: the
 * eight-byte {@code CurrentByteOffset} of an open.
 */
public final class FilePositionInformation {

    public static final int SIZE = 8;

    /** The current byte offset of the handle. */
    public long currentByteOffset;

    public FilePositionInformation() {
    }

    public FilePositionInformation(long currentByteOffset) {
        this.currentByteOffset = currentByteOffset;
    }

    public static FilePositionInformation decode(Buf b) {
        // Too few bytes throws Smb2DecodeException instead of reading a partial value; bytes past
        // the first eight are not read here.
        if (b.remaining() < SIZE) {
            throw new Smb2DecodeException(
                    "FilePositionInformation needs " + SIZE + " bytes but only " + b.remaining() + " remain");
        }
        return new FilePositionInformation(b.readLong());
    }

    public static FilePositionInformation decode(byte[] buffer) {
        return decode(new Buf(buffer));
    }

    public byte[] encode() {
        // Sized to SIZE, so the one long fills the buffer that decode later reads back.
        return new Buf(SIZE).writeLong(currentByteOffset).toBytes();
    }

    @Override
    public String toString() {
        return "FilePositionInformation[currentByteOffset=" + currentByteOffset + "]";
    }
}
