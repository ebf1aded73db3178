package net.garnolia.client.smb2.info;

import net.garnolia.client.smb2.Smb2DecodeException;
import net.garnolia.client.util.Buf;

/**
 * The information class MS-FSCC calls FileFsAttributeInformation: the file
 * system's capability mask, its component length limit and its name.
 */
public final class FsAttributeInformation {

    /** The fixed portion: the attributes, the component length, the name length. */
    public static final int FIXED_SIZE = 12;

    /** File system capabilities, the {@code FILE_*} mask. */
    public int fileSystemAttributes;

    /** The longest single path component the file system allows. */
    public int maximumComponentNameLength;

    /** The file system's name length, in bytes of UTF-16LE. */
    public long fileSystemNameLength;

    /** The file system's name, e.g. {@code "NTFS"}. */
    public String fileSystemName = "";

    /**
     * Only the 12 fixed bytes are required. The name is read from whatever follows, up to its
     * stated length.
     */
    public static FsAttributeInformation decode(Buf b) {
        if (b.remaining() < FIXED_SIZE) {
            throw new Smb2DecodeException(
                    "FsAttributeInformation needs " + FIXED_SIZE + " bytes but only " + b.remaining() + " remain");
        }
        FsAttributeInformation i = new FsAttributeInformation();
        i.fileSystemAttributes = b.readInt();
        i.maximumComponentNameLength = b.readInt();
        i.fileSystemNameLength = b.readUInt();
        // The unsigned length is clamped before narrowing. For example, a stated 8 bytes with 5
        // remaining reads 4 bytes, two characters, and isTruncated then reports true.
        int avail = i.fileSystemNameLength > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) i.fileSystemNameLength;
        // Take only what is there, rounded down to whole UTF-16 code units.
        int bytes = Math.min(avail, b.remaining()) & ~1;
        i.fileSystemName = bytes == 0 ? "" : b.readUnicode(bytes);
        return i;
    }

    public static FsAttributeInformation decode(byte[] buffer) {
        return decode(new Buf(buffer));
    }

    /**
     * True when the server returned fewer name bytes than the length field
     * reported — the buffer ran out before the name did.
     */
    public boolean isTruncated() {
        // Compares in bytes: two characters are 4 bytes, short of 8 reported.
        return (long) fileSystemName.length() * 2L < fileSystemNameLength;
    }

    /** Whether every bit of {@code flag} is set in {@link #fileSystemAttributes}. */
    public boolean has(int flag) {
        // Every bit must be set, so a multi-bit flag needs all of them, and has(0) is always true.
        return (fileSystemAttributes & flag) == flag;
    }

    /** Whether the file system distinguishes case in file names. */
    public boolean isCaseSensitive() {
        return has(0x00000001);
    }

    /** Whether the file system supports sparse files. */
    public boolean supportsSparseFiles() {
        return has(0x00000040);
    }

    /** Whether the file system supports reparse points. */
    public boolean supportsReparsePoints() {
        return has(0x00000080);
    }

    /** Whether the file system is read-only. */
    public boolean isReadOnly() {
        return has(0x00080000);
    }

    @Override
    public String toString() {
        return "FsAttributeInformation[" + fileSystemName + " attr=0x"
                + Integer.toHexString(fileSystemAttributes) + " maxComponent=" + maximumComponentNameLength + "]";
    }
}
