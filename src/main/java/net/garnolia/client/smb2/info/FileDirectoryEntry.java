package net.garnolia.client.smb2.info;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.garnolia.client.smb2.NtCreate;
import net.garnolia.client.smb2.Smb2DecodeException;
import net.garnolia.client.util.Buf;
import net.garnolia.client.util.SmbPaths;

/**
 * One entry of a directory listing in whichever of the six supported directory information classes was requested:
 * the fixed-size metadata block is common; the EA size, the 8.3 short name and the 64-bit file id are present only
 * in the richer classes and stay at their defaults (0 / empty) otherwise.
 *
 * <p>NextEntryOffset: 0 means this is the last entry of the buffer; otherwise it is the byte distance from the
 * start of this entry to the next. {@link #decodeAll(byte[], int)} walks the chain and bounds-checks every entry
 * against the response buffer: a server that lies about a length or a distance yields
 * {@link Smb2DecodeException}, never an out-of-bounds read.
 *
 * <p>File names arrive as UTF-16LE with a declared byte length and carry no terminator; a server may send "." and
 * ".." entries - see {@link #isDotEntry()}.
 */
public final class FileDirectoryEntry {

    /** Fixed bytes before the name in FileDirectoryInformation (class 1). */
    public static final int DIRECTORY_FIXED_SIZE = 64;

    /** Fixed bytes before the name in FileFullDirectoryInformation (class 2). */
    public static final int FULL_DIRECTORY_FIXED_SIZE = 68;

    /** Fixed bytes before the name in FileBothDirectoryInformation (class 3). */
    public static final int BOTH_DIRECTORY_FIXED_SIZE = 94;

    /** Fixed bytes before the name in FileNamesInformation (class 12). */
    public static final int NAMES_FIXED_SIZE = 12;

    /** Fixed bytes before the name in FileIdBothDirectoryInformation (class 37). */
    public static final int ID_BOTH_DIRECTORY_FIXED_SIZE = 104;

    /** Fixed bytes before the name in FileIdFullDirectoryInformation (class 38). */
    public static final int ID_FULL_DIRECTORY_FIXED_SIZE = 80;

    /** Fixed-length short name field in the both-directory and ID-both classes. */
    public static final int SHORT_NAME_FIELD_SIZE = 24;

    /** Byte distance to the next entry, or 0 for the last entry of the buffer. */
    public int nextEntryOffset;

    /** The file's index within its directory, as reported by the server. */
    public int fileIndex;

    /** The file name - leaf only, no terminator. "." / ".." may appear. */
    public String name = "";

    /** The 8.3 short name, or empty when absent or in the classes that cannot carry one. */
    public String shortName = "";

    /** The logical size in bytes (not the allocation size). */
    public long size;

    /** The allocated size in bytes; 0 in the FileNames class. */
    public long allocationSize;

    /** Mask of FILE_ATTRIBUTE_* describing the file. */
    public int attributes;

    /** The creation time (FILETIME), or 0 in the FileNames class. */
    public long creationTime;

    /** The last access time (FILETIME), or 0 in the FileNames class. */
    public long lastAccessTime;

    /** The last write time (FILETIME), or 0 in the FileNames class. */
    public long lastWriteTime;

    /** The metadata change time (FILETIME), or 0 in the FileNames class. */
    public long changeTime;

    /** The 64-bit file id (FileIdBothDirectoryInformation / FileIdFullDirectoryInformation); 0 otherwise. */
    public long fileId;

    /** The size of all extended attributes of the file (EaSize, classes 2-3 and 37-38 only). */
    public long eaSize;

    /**
     * Decodes a complete directory buffer: the records chained by NextEntryOffset, in server order.
     *
     * @param buffer    the raw QUERY_DIRECTORY response output buffer
     * @param infoClass one of the six supported directory information classes
     * @return the entries, in buffer order
     * @throws Smb2DecodeException on an unknown class, an overlapping chain, or an entry running off the buffer
     */
    public static List<FileDirectoryEntry> decodeAll(byte[] buffer, int infoClass) {
        List<FileDirectoryEntry> out = new ArrayList<>();
        // The class is resolved before the empty check, so an unsupported class throws even on an
        // empty buffer.
        int fixed = fixedLength(infoClass);
        // A null or empty buffer yields an empty list, not an error.
        if (buffer == null || buffer.length == 0) {
            return out;
        }
        Buf b = new Buf(buffer);
        int limit = buffer.length;
        int start = 0;
        while (true) {
            FileDirectoryEntry entry = decodeEntry(b, infoClass, start, fixed, limit);
            out.add(entry);
            if (entry.nextEntryOffset == 0) {
                return out;
            }
            // A NextEntryOffset of 2^31 or more reads as negative through readInt.
            if (entry.nextEntryOffset < 0) {
                throw new Smb2DecodeException("directory entry at " + start + " has a negative NextEntryOffset "
                        + entry.nextEntryOffset);
            }
            // Example: class 1 with the name "a.txt" needs 64 + 10 = 74 bytes, so an offset of 72
            // is rejected.
            int minimum = fixed + entry.name.length() * 2;
            if (entry.nextEntryOffset < minimum) {
                throw new Smb2DecodeException("directory entry at " + start + " has NextEntryOffset "
                        + entry.nextEntryOffset + ", which overlaps its own " + minimum + " bytes");
            }
            // The addition is done in long so that start plus a large offset cannot wrap past
            // Integer.MAX_VALUE.
            long next = (long) start + entry.nextEntryOffset;
            // Only the next fixed part is checked here. decodeEntry bounds its name. Every advance
            // is at least fixed (12 or more) bytes and stays within limit, so the loop always
            // ends.
            if (next + fixed > limit) {
                throw new Smb2DecodeException("directory chain runs past the buffer: entry at " + next
                        + " needs " + fixed + " bytes, buffer is " + limit);
            }
            // The cast is lossless because next + fixed is at most limit, an int.
            start = (int) next;
        }
    }

    /** The fixed-field length of a directory information class, in bytes. */
    public static int fixedLength(int infoClass) {
        switch (infoClass) {
            case 1: return DIRECTORY_FIXED_SIZE;
            case 2: return FULL_DIRECTORY_FIXED_SIZE;
            case 3: return BOTH_DIRECTORY_FIXED_SIZE;
            case 12: return NAMES_FIXED_SIZE;
            case 37: return ID_BOTH_DIRECTORY_FIXED_SIZE;
            case 38: return ID_FULL_DIRECTORY_FIXED_SIZE;
            // An unknown class throws rather than guessing a size.
            default: throw new Smb2DecodeException("unsupported directory information class " + infoClass);
        }
    }

    /**
     * Is {@code infoClass} one of the six directory information classes supported here?
     *
     * @param infoClass an information class value
     * @return {@code true} iff the class is a supported directory information class
     */
    public static boolean isSupportedClass(int infoClass) {
        switch (infoClass) {
            case 1:
            case 2:
            case 3:
            case 12:
            case 37:
            case 38:
                return true;
            default:
                return false;
        }
    }

    private static FileDirectoryEntry decodeEntry(Buf b, int infoClass, int start, int fixed, int limit) {
        if (start + fixed > limit) { // a non-final chain advance already guarantees this; re-check the first entry
            throw new Smb2DecodeException("directory entry at " + start + " needs " + fixed + " bytes but only "
                    + (limit - start) + " remain");
        }
        // Each entry is positioned absolutely, so padding between entries is skipped.
        b.position(start);
        FileDirectoryEntry e = new FileDirectoryEntry();
        e.nextEntryOffset = b.readInt();
        e.fileIndex = b.readInt();
        long nameLen;
        // FileNamesInformation has only NextEntryOffset, FileIndex and FileNameLength, which is
        // 4+4+4 = 12 bytes.
        if (infoClass == 12) {
            nameLen = b.readUInt(); // FileNameLength
        } else {
            e.creationTime = b.readFileTime();
            e.lastAccessTime = b.readFileTime();
            e.lastWriteTime = b.readFileTime();
            e.changeTime = b.readFileTime();
            e.size = b.readLong();
            e.allocationSize = b.readLong();
            e.attributes = b.readInt();
            // The length is read as uint32 into a long, so a huge length fails the nameEnd check
            // instead of going negative.
            nameLen = b.readUInt(); // FileNameLength, bounds-checked against the buffer below
            switch (infoClass) {
                // Class 1 sums to 64. Class 2 adds EaSize for 68. Class 3 adds 2 + 24 for 94.
                // Class 37 adds 2 + 8 for 104. Class 38 adds 4 + 8 to 68 for 80.
                case 1:
                    break;
                case 2:
                    e.eaSize = b.readUInt();
                    break;
                case 3:
                    e.eaSize = b.readUInt(); // EaSize before the 8.3 name
                    e.shortName = readShortName(b);
                    break;
                case 37:
                    e.eaSize = b.readUInt();
                    e.shortName = readShortName(b);
                    b.skip(2); // 2 reserved bytes
                    e.fileId = b.readLong();
                    break;
                case 38:
                    e.eaSize = b.readUInt();
                    b.skip(4); // 4 reserved bytes
                    e.fileId = b.readLong();
                    break;
                default:
                    throw new Smb2DecodeException("unsupported directory information class " + infoClass);
            }
        }
        // the variable name always sits right after the fixed part, which sums to exactly `fixed`
        long nameEnd = (long) start + fixed + nameLen;
        if (nameEnd > limit) {
            throw new Smb2DecodeException("directory entry at " + start + " declares a " + nameLen
                    + "-byte name that runs past the buffer limit " + limit);
        }
        b.position(start + fixed);
        // The cast is lossless because nameEnd is at most limit.
        e.name = nameLen == 0 ? "" : b.readUnicode((int) nameLen);
        return e;
    }

    /**
     * Reads the short name block: one byte of name length in bytes, one reserved byte, then the 24-byte UTF-16LE
     * name field. A declared length past the field is clamped to the field size and an odd length is rounded down,
     * so a hostile server cannot trigger an overread.
     */
    private static String readShortName(Buf b) {
        // The whole 24-byte field is consumed whatever the length, so the fields after it stay
        // aligned.
        int len = b.readUByte();
        b.skip(1); // reserved
        byte[] raw = b.readBytes(SHORT_NAME_FIELD_SIZE);
        if (len > SHORT_NAME_FIELD_SIZE) {
            len = SHORT_NAME_FIELD_SIZE; // never read past the field
        }
        // Example: a declared length of 7 becomes 6 (three UTF-16 units).
        len &= ~1; // a UTF-16 string cannot be an odd number of bytes
        if (len == 0) {
            return "";
        }
        return new String(raw, 0, len, StandardCharsets.UTF_16LE);
    }

    /** {@code true} for a directory. */
    public boolean isDirectory() {
        return NtCreate.isDirectory(attributes);
    }

    /** {@code true} for the "." and ".." entries. */
    public boolean isDotEntry() {
        return SmbPaths.isDot(name);
    }

    @Override
    public String toString() {
        return "FileDirectoryEntry[" + name + " " + NtCreate.describeAttributes(attributes)
                + " size=" + size + (shortName.isEmpty() ? "" : " short=" + shortName) + "]";
    }
}
