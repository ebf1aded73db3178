package net.garnolia.client.smb2.info;

import net.garnolia.client.smb2.NtCreate;
import net.garnolia.client.util.Buf;

/**
 * FILE_ALL_INFORMATION - a composite query of the fixed-size metadata classes in one reply, followed by the
 * FileName tail. Decode yields the nested structures, exposing the common leaves.
 */
public final class FileAllInformation {

    /** Bytes before the variable-length FileName. */
    public static final int FIXED_SIZE = 96;

    /**
     * All nested fields stay null until decode fills them. The accessors below dereference them
     * without checks.
     */
    public FileBasicInformation basic;
    public FileStandardInformation standard;
    public FileInternalInformation internal;
    public FileEaInformation ea;
    public FileAccessInformation access;
    public FilePositionInformation position;
    public FileModeInformation mode;
    public FileAlignmentInformation alignment;
    public FileNameInformation name;

    /**
     * Decodes the composite record from {@code b} (assumed little-endian), consuming every nested block and the
     * FileName tail.
     *
     * @param b the source
     * @return the decoded record
     */
    public static FileAllInformation decode(Buf b) {
        // Each block consumes its bytes from the shared b in wire order. Reordering these calls
        // shifts every later field. A throw from any block aborts the whole decode.
        FileAllInformation i = new FileAllInformation();
        i.basic = FileBasicInformation.decode(b);
        i.standard = FileStandardInformation.decode(b);
        i.internal = FileInternalInformation.decode(b);
        i.ea = FileEaInformation.decode(b);
        i.access = FileAccessInformation.decode(b);
        i.position = FilePositionInformation.decode(b);
        i.mode = FileModeInformation.decode(b);
        i.alignment = FileAlignmentInformation.decode(b);
        // The name comes last because it is the only block of variable length.
        i.name = FileNameInformation.decode(b);
        return i;
    }

    /** Decodes from a whole byte array. */
    public static FileAllInformation decode(byte[] buffer) {
        return decode(new Buf(buffer));
    }

    /** The file name. */
    public String fileName() {
        return name.fileName;
    }

    /** The end-of-file offset (logical size). */
    public long size() {
        return standard.endOfFile;
    }

    /** The allocated size on disk. */
    public long allocationSize() {
        return standard.allocationSize;
    }

    /** Mask of FILE_ATTRIBUTE_*. */
    public int attributes() {
        return basic.fileAttributes;
    }

    /** {@code true} for a directory. */
    public boolean isDirectory() {
        return NtCreate.isDirectory(basic.fileAttributes);
    }

    /** The creation time (FILETIME). */
    public long creationTime() {
        return basic.creationTime;
    }

    /** The last access time (FILETIME). */
    public long lastAccessTime() {
        return basic.lastAccessTime;
    }

    /** The last write time (FILETIME). */
    public long lastWriteTime() {
        return basic.lastWriteTime;
    }

    /** The change time (FILETIME). */
    public long changeTime() {
        return basic.changeTime;
    }

    /** The 64-bit file index number. */
    public long indexNumber() {
        return internal.indexNumber;
    }

    @Override
    public String toString() {
        return "FileAllInformation[" + name.fileName + " " + standard + " " + basic + "]";
    }
}
