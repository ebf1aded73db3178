package net.garnolia.client.smb2.info;

import net.garnolia.client.smb2.NtCreate;
import net.garnolia.client.smb2.Smb2DecodeException;
import net.garnolia.client.util.Buf;

/**
 * FILE_ATTRIBUTE_TAG_INFORMATION - the file attributes plus the reparse tag, which tells whether a reparse point is
 * a symbolic link. The layout is exactly 8 bytes: {@link #fileAttributes} then {@link #reparseTag}.
 */
public final class FileAttributeTagInformation {

    /** Wire size of FILE_ATTRIBUTE_TAG_INFORMATION, in bytes. */
    public static final int SIZE = 8;

    /** Reparse tag for mount points and junction points. */
    public static final int IO_REPARSE_TAG_MOUNT_POINT = 0xA0000003;
    /** Reparse tag for symbolic links. */
    public static final int IO_REPARSE_TAG_SYMLINK = 0xA000000C;
    /** Reparse tag for NFS. */
    public static final int IO_REPARSE_TAG_NFS = 0x80000014;
    /** Reparse tag for LX symlinks. */
    public static final int IO_REPARSE_TAG_LX_SYMLINK = 0xA000001D;
    /** Reparse tag for cloud files. */
    public static final int IO_REPARSE_TAG_CLOUD = 0x9000001A;
    /** Reparse tag for data deduplication. */
    public static final int IO_REPARSE_TAG_DEDUP = 0x80000013;

    /** Mask of FILE_ATTRIBUTE_* describing the file. */
    public int fileAttributes;

    /** The reparse tag (IO_REPARSE_TAG_*); valid only when the REPARSE_POINT attribute is set. */
    public int reparseTag;

    /**
     * Decodes the fixed 8-byte structure from {@code b} (little-endian).
     *
     * @param b the source
     * @return the decoded information
     */
    public static FileAttributeTagInformation decode(Buf b) {
        if (b.remaining() < SIZE) {
            throw new Smb2DecodeException("FileAttributeTagInformation needs " + SIZE + " bytes but only "
                    + b.remaining() + " remain");
        }
        FileAttributeTagInformation i = new FileAttributeTagInformation();
        i.fileAttributes = b.readInt();
        // readInt keeps the bit pattern, so tags with the top bit set compare equal to the
        // negative int constants above.
        i.reparseTag = b.readInt();
        return i;
    }

    /** Decodes from a whole byte array. */
    public static FileAttributeTagInformation decode(byte[] buffer) {
        return decode(new Buf(buffer));
    }

    /** {@code true} iff the FILE_ATTRIBUTE_REPARSE_POINT bit is set. */
    public boolean isReparsePoint() {
        return (fileAttributes & NtCreate.FILE_ATTRIBUTE_REPARSE_POINT) != 0;
    }

    /** {@code true} iff this is a reparse point carrying a symlink-family tag. */
    public boolean isSymlink() {
        // The tag is trusted only when the reparse bit is set. Mount-point, NFS and LX tags count
        // as links here. Cloud and dedup tags do not, even though they are reparse points.
        return isReparsePoint() && (reparseTag == IO_REPARSE_TAG_SYMLINK
                || reparseTag == IO_REPARSE_TAG_MOUNT_POINT
                || reparseTag == IO_REPARSE_TAG_NFS
                || reparseTag == IO_REPARSE_TAG_LX_SYMLINK);
    }

    @Override
    public String toString() {
        return "FileAttributeTagInformation[attr=" + NtCreate.describeAttributes(fileAttributes)
                + " tag=0x" + Integer.toHexString(reparseTag) + "]";
    }
}
