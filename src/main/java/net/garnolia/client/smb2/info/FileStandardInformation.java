package net.garnolia.client.smb2.info;

import net.garnolia.client.smb2.Smb2DecodeException;
import net.garnolia.client.util.Buf;

/**
 * The information class MS-FSCC calls FileStandardInformation.
 *
 * Sizes are in bytes.
 */
public final class FileStandardInformation {

    public static final int SIZE = 24;

    public long allocationSize;
    public long endOfFile;

    /** Number of hard links to this file. */
    public long numberOfLinks;

    /** Whether a delete-on-close request is pending on this file. */
    public boolean deletePending;

    /** True when the file is a directory. */
    public boolean directory;

    /**
     * The layout is two 8-byte sizes, a 4-byte link count, two flag bytes and 2 reserved bytes, 24
     * in all.
     */
    public static FileStandardInformation decode(Buf b) {
        if (b.remaining() < SIZE) {
            throw new Smb2DecodeException(
                    "FileStandardInformation needs " + SIZE + " bytes but only " + b.remaining() + " remain");
        }
        FileStandardInformation i = new FileStandardInformation();
        i.allocationSize = b.readLong();
        i.endOfFile = b.readLong();
        // Read unsigned into a long, so a count above Integer.MAX_VALUE stays positive.
        i.numberOfLinks = b.readUInt();
        i.deletePending = b.readUByte() != 0;
        i.directory = b.readUByte() != 0;
        // Skipping the padding leaves the buffer exactly SIZE bytes past where decoding began.
        b.skip(2); // Reserved
        return i;
    }

    public static FileStandardInformation decode(byte[] buffer) {
        return decode(new Buf(buffer));
    }

    @Override
    public String toString() {
        return "FileStandardInformation[size=" + endOfFile + " alloc=" + allocationSize + " links=" + numberOfLinks
                + (directory ? " dir" : "") + (deletePending ? " deletePending" : "") + "]";
    }
}
