package net.garnolia.client.smb2.info;

import net.garnolia.client.smb2.Smb2DecodeException;
import net.garnolia.client.util.Buf;

/**
 * FILE_END_OF_FILE_INFORMATION - the logical length of an open data file as a 64-bit offset, in both the queried
 * and the set direction. Body = one little-endian uint64.
 */
public final class FileEndOfFileInformation {

    /** Wire size of FILE_END_OF_FILE_INFORMATION, in bytes. */
    public static final int SIZE = 8;

    /** The logical end-of-file byte offset. */
    public long endOfFile;

    public FileEndOfFileInformation() {
    }

    /**
     * Creates a record for the given end-of-file offset.
     *
     * @param endOfFile the logical length in bytes
     */
    public FileEndOfFileInformation(long endOfFile) {
        // The offset is not range-checked, and a negative value is encoded as is.
        this.endOfFile = endOfFile;
    }

    /** Encodes the fixed 8-byte structure into a byte array. */
    public byte[] encode() {
        // Writes exactly SIZE bytes, in little-endian order.
        return new Buf(SIZE).writeLong(endOfFile).toBytes();
    }

    /**
     * Decodes the fixed 8-byte structure from {@code b} (little-endian).
     *
     * @param b the source
     * @return the decoded information
     */
    public static FileEndOfFileInformation decode(Buf b) {
        if (b.remaining() < SIZE) {
            throw new Smb2DecodeException("FileEndOfFileInformation needs " + SIZE + " bytes but only "
                    + b.remaining() + " remain");
        }
        // The wire value is uint64, so offsets of 2^63 or more read as negative.
        return new FileEndOfFileInformation(b.readLong());
    }

    /** Decodes from a whole byte array. */
    public static FileEndOfFileInformation decode(byte[] buffer) {
        return decode(new Buf(buffer));
    }

    @Override
    public String toString() {
        return "FileEndOfFileInformation[" + endOfFile + "]";
    }
}
