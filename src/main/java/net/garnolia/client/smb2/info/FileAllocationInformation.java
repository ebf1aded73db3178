package net.garnolia.client.smb2.info;

import net.garnolia.client.smb2.Smb2DecodeException;
import net.garnolia.client.util.Buf;

/**
 * FILE_ALLOCATION_INFORMATION - the 64-bit allocation size, as queried or set by SET_INFO. The body is a single
 * little-endian uint64.
 */
public final class FileAllocationInformation {

    /** Wire size of FILE_ALLOCATION_INFORMATION, in bytes. */
    public static final int SIZE = 8;

    /** The allocation size in bytes. */
    public long allocationSize;

    /**
     * A record made this way has allocationSize 0 until it is set.
     */
    public FileAllocationInformation() {
    }

    /**
     * Creates a record for the given allocation size. No I/O is performed.
     *
     * @param allocationSize the bytes to allocate
     */
    public FileAllocationInformation(long allocationSize) {
        // The value is not range-checked, and a negative value is encoded as is.
        this.allocationSize = allocationSize;
    }

    /** Encodes the fixed 8-byte structure into a byte array. */
    public byte[] encode() {
        // Writes exactly SIZE bytes, in little-endian order.
        return new Buf(SIZE).writeLong(allocationSize).toBytes();
    }

    /**
     * Decodes the fixed 8-byte structure from {@code b} (little-endian).
     *
     * @param b the source
     * @return the decoded information
     */
    public static FileAllocationInformation decode(Buf b) {
        if (b.remaining() < SIZE) {
            throw new Smb2DecodeException("FileAllocationInformation needs " + SIZE + " bytes but only "
                    + b.remaining() + " remain");
        }
        // The wire value is uint64, so sizes of 2^63 or more read as negative.
        return new FileAllocationInformation(b.readLong());
    }

    /** Decodes from a whole byte array. */
    public static FileAllocationInformation decode(byte[] buffer) {
        return decode(new Buf(buffer));
    }

    @Override
    public String toString() {
        return "FileAllocationInformation[" + allocationSize + "]";
    }
}
