package net.garnolia.client.smb2.info;

import net.garnolia.client.smb2.NtCreate;
import net.garnolia.client.smb2.Smb2DecodeException;
import net.garnolia.client.util.Buf;

/**
 * FILE_BASIC_INFORMATION - the time stamps, attributes and 4-byte reserved tail carried by FileBasicInfo
 * query/set. All four times are FILETIMEs (100-nanosecond intervals since 1601, little-endian int64). The fields
 * of a new instance are all 0.
 */
public final class FileBasicInformation {

    /** Wire size of FILE_BASIC_INFORMATION, in bytes. */
    public static final int SIZE = 40;

    /** FILETIME of file creation. */
    public long creationTime;
    /** FILETIME of last access. */
    public long lastAccessTime;
    /** FILETIME of last write. */
    public long lastWriteTime;
    /** FILETIME of last metadata change. */
    public long changeTime;
    /** Mask of FILE_ATTRIBUTE_* describing the file. */
    public int fileAttributes;

    /**
     * A SET body that carries only the time stamps; the attributes stay 0.
     *
     * @param creationTime   FILETIME of file creation, or 0
     * @param lastAccessTime FILETIME of last access, or 0
     * @param lastWriteTime  FILETIME of last write, or 0
     * @param changeTime     FILETIME of last metadata change, or 0
     * @return the transfer object
     */
    public static FileBasicInformation forTimes(long creationTime, long lastAccessTime, long lastWriteTime,
            long changeTime) {
        // fileAttributes keeps its default of 0.
        FileBasicInformation i = new FileBasicInformation();
        i.creationTime = creationTime;
        i.lastAccessTime = lastAccessTime;
        i.lastWriteTime = lastWriteTime;
        i.changeTime = changeTime;
        return i;
    }

    /**
     * A SET body that carries only the FILE_ATTRIBUTE_* mask; all four times stay 0.
     *
     * @param fileAttributes the new attributes as a mask of FILE_ATTRIBUTE_*
     * @return the transfer object
     */
    public static FileBasicInformation forAttributes(int fileAttributes) {
        FileBasicInformation i = new FileBasicInformation();
        i.fileAttributes = fileAttributes;
        return i;
    }

    /**
     * Decodes the fixed 40-byte structure from {@code b} (little-endian).
     *
     * @param b the source
     * @return the decoded information
     */
    public static FileBasicInformation decode(Buf b) {
        // All 40 bytes are checked before any read, so a short buffer throws before b moves.
        if (b.remaining() < SIZE) {
            throw new Smb2DecodeException("FileBasicInformation needs " + SIZE + " bytes but only "
                    + b.remaining() + " remain");
        }
        FileBasicInformation i = new FileBasicInformation();
        // Field order matches the wire: four times, then attributes, then 4 reserved bytes.
        i.creationTime = b.readFileTime();
        i.lastAccessTime = b.readFileTime();
        i.lastWriteTime = b.readFileTime();
        i.changeTime = b.readFileTime();
        i.fileAttributes = b.readInt();
        // Skipping the reserved tail leaves b exactly 40 bytes on. FileAllInformation depends on
        // this to read the next block.
        b.skip(4); // Reserved
        return i;
    }

    /** Decodes from a whole byte array. */
    public static FileBasicInformation decode(byte[] buffer) {
        return decode(new Buf(buffer));
    }

    /** Encodes the fixed 40-byte structure (times, attributes, zero reserved tail) onto {@code b}. */
    public void encodeInto(Buf b) {
        b.writeFileTime(creationTime);
        b.writeFileTime(lastAccessTime);
        b.writeFileTime(lastWriteTime);
        b.writeFileTime(changeTime);
        b.writeInt(fileAttributes);
        // The zero tail mirrors the skip in decode and keeps the encoding at exactly SIZE bytes.
        b.writeZero(4); // Reserved
    }

    /** Encodes to a fresh 40-byte array. */
    public byte[] encode() {
        Buf b = new Buf(SIZE);
        encodeInto(b);
        return b.toBytes();
    }

    /** {@code true} for a directory. */
    public boolean isDirectory() {
        return NtCreate.isDirectory(fileAttributes);
    }

    @Override
    public String toString() {
        return "FileBasicInformation[attr=0x" + Integer.toHexString(fileAttributes) + " created=" + creationTime
                + " accessed=" + lastAccessTime + " written=" + lastWriteTime + " changed=" + changeTime + "]";
    }
}
