package net.garnolia.client.smb2.info;

import net.garnolia.client.smb2.NtCreate;
import net.garnolia.client.smb2.Smb2DecodeException;
import net.garnolia.client.util.Buf;

/**
 * The information class MS-FSCC calls FileNetworkOpenInformation: the file's
 * timestamps, sizes and attributes.
 *
 * Timestamps are as read by {@link Buf#readFileTime()}. Sizes are in bytes.
 */
public final class FileNetworkOpenInformation {

    public static final int SIZE = 56;

    public long creationTime;
    public long lastAccessTime;
    public long lastWriteTime;
    public long changeTime;

    public long allocationSize;
    public long endOfFile;

    /** {@code FILE_ATTRIBUTES_*} bitmask, see {@link NtCreate#describeAttributes(int)}. */
    public int fileAttributes;

    /**
     * The layout is four 8-byte times, two 8-byte sizes, the 4-byte attributes and 4 reserved
     * bytes, 56 in all. The reads follow that order.
     */
    public static FileNetworkOpenInformation decode(Buf b) {
        if (b.remaining() < SIZE) {
            throw new Smb2DecodeException(
                    "FileNetworkOpenInformation needs " + SIZE + " bytes but only " + b.remaining() + " remain");
        }
        FileNetworkOpenInformation i = new FileNetworkOpenInformation();
        i.creationTime = b.readFileTime();
        i.lastAccessTime = b.readFileTime();
        i.lastWriteTime = b.readFileTime();
        i.changeTime = b.readFileTime();
        i.allocationSize = b.readLong();
        i.endOfFile = b.readLong();
        i.fileAttributes = b.readInt();
        // Skipping the reserved bytes leaves the buffer exactly SIZE bytes past where decoding
        // began.
        b.skip(4); // Reserved
        return i;
    }

    public static FileNetworkOpenInformation decode(byte[] buffer) {
        return decode(new Buf(buffer));
    }

    /** Convenience: is the {@code FILE_ATTRIBUTE_DIRECTORY} bit set in {@link #fileAttributes}? */
    public boolean isDirectory() {
        // The attribute bit test is delegated to NtCreate.
        return NtCreate.isDirectory(fileAttributes);
    }

    @Override
    public String toString() {
        return "FileNetworkOpenInformation[size=" + endOfFile + " alloc=" + allocationSize + " attr="
                + NtCreate.describeAttributes(fileAttributes) + "]";
    }
}
