package net.garnolia.client.smb2.info;

import net.garnolia.client.smb2.Smb2DecodeException;
import net.garnolia.client.util.Buf;

/**
 * FILE_ACCESS_INFORMATION - the access flags the current user holds on the file. The layout is a single 32-bit
 * field.
 */
public final class FileAccessInformation {

    /** Wire size of FILE_ACCESS_INFORMATION, in bytes. */
    public static final int SIZE = 4;

    /** The access flags the current user has on the file. */
    public int accessFlags;

    /**
     * Decodes the fixed 4-byte structure from {@code b} (little-endian).
     *
     * @param b the source
     * @return the decoded information
     */
    public static FileAccessInformation decode(Buf b) {
        // All 4 bytes are checked before reading, so a short buffer throws a decode exception and
        // the position does not move.
        if (b.remaining() < SIZE) {
            throw new Smb2DecodeException("FileAccessInformation needs " + SIZE + " bytes but only "
                    + b.remaining() + " remain");
        }
        FileAccessInformation i = new FileAccessInformation();
        // Flags with the top bit set come out negative. toString prints them as unsigned hex.
        i.accessFlags = b.readInt();
        return i;
    }

    /** Decodes from a whole byte array. */
    public static FileAccessInformation decode(byte[] buffer) {
        return decode(new Buf(buffer));
    }

    /** {@code true} iff every flag in {@code mask} is set in {@link #accessFlags}. */
    public boolean grants(int mask) {
        // A mask of 0 always returns true. Example: flags 0x3 grant mask 0x1, but not mask 0x5.
        return (accessFlags & mask) == mask;
    }

    @Override
    public String toString() {
        return "FileAccessInformation[accessFlags=0x" + Integer.toHexString(accessFlags) + "]";
    }
}
