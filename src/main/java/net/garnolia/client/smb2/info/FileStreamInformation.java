package net.garnolia.client.smb2.info;

import java.util.ArrayList;
import java.util.List;

import net.garnolia.client.smb2.Smb2DecodeException;
import net.garnolia.client.util.Buf;

/**
 * The information class MS-FSCC calls FileStreamInformation.
 *
 * Each entry names one stream of the file. The default, unnamed data stream
 * appears as {@code ::$DATA}; alternate streams appear beside it.
 *
 * Sizes are in bytes.
 */
public final class FileStreamInformation {

    /** The fixed portion: four fields before the name. */
    public static final int FIXED_SIZE = 24;

    /** Offset from this entry to the next, or 0 for the last. */
    public int nextEntryOffset;

    /**
     * The stream's name in the form {@code ":name:type"}, e.g.
     * {@code ::$DATA} for the default stream or {@code :stream:$DATA} for an
     * alternate one.
     */
    public String streamName = "";

    /** The size of this stream's data. */
    public long streamSize;

    /** Bytes allocated on disk for this stream's data. */
    public long streamAllocationSize;

    public static FileStreamInformation decode(Buf b) {
        // Decodes only the entry at the current position and ignores nextEntryOffset; decodeAll
        // follows the chain.
        return decodeAt(b, b.position(), b.limit());
    }

    /**
     * Decode the whole chain from a FILE_STREAM_INFORMATION buffer. A null or
     * empty buffer yields an empty list.
     */
    public static List<FileStreamInformation> decodeAll(byte[] buffer) {
        if (buffer == null || buffer.length == 0) {
            return new ArrayList<>();
        }
        return decodeAll(new Buf(buffer));
    }

    /** Decode the whole chain from the buffer's position up to its limit. */
    public static List<FileStreamInformation> decodeAll(Buf b) {
        List<FileStreamInformation> out = new ArrayList<>();
        int limit = b.limit();
        // Decoding starts at the buffer's current position, not at 0. An empty range yields an
        // empty list.
        int start = b.position();
        if (start >= limit) {
            return out;
        }
        for (;;) {
            FileStreamInformation e = decodeAt(b, start, limit);
            out.add(e);
            if (e.nextEntryOffset == 0) {
                break;
            }
            // Next is relative to this entry's start; an offset smaller than the
            // fixed portion would overlap this entry, so reject it.
            if (e.nextEntryOffset < FIXED_SIZE) {
                throw new Smb2DecodeException("FileStreamInformation NextEntryOffset " + e.nextEntryOffset
                        + " overlaps the entry that carries it");
            }
            // Long arithmetic keeps start plus offset from wrapping. Every offset is at least
            // FIXED_SIZE, which also rules out negatives, so each step moves forward and the loop
            // ends. For example, an entry at 0 with offset 40 puts the next at 40, which needs a
            // limit of at least 64.
            long ns = (long) start + e.nextEntryOffset;
            if (ns + FIXED_SIZE > limit) {
                throw new Smb2DecodeException(
                        "FileStreamInformation chain runs past the buffer: next entry at " + ns + ", limit " + limit);
            }
            start = (int) ns;
        }
        return out;
    }

    private static FileStreamInformation decodeAt(Buf b, int start, int limit) {
        if (start + FIXED_SIZE > limit) {
            throw new Smb2DecodeException(
                    "FileStreamInformation needs " + FIXED_SIZE + " bytes at " + start + " but the buffer ends at "
                            + limit);
        }
        // Positions absolutely, so the caller's position is ignored. On return the buffer sits
        // just past the name, not at the next entry.
        b.position(start);
        FileStreamInformation e = new FileStreamInformation();
        e.nextEntryOffset = b.readInt();
        long nameLen = b.readUInt(); // bytes
        e.streamSize = b.readLong();
        e.streamAllocationSize = b.readLong();
        // The fixed fields were checked above; the name that follows them is
        // checked separately against the limit.
        if (start + FIXED_SIZE + nameLen > limit) {
            throw new Smb2DecodeException("FileStreamInformation name of " + nameLen + " bytes at "
                    + (start + FIXED_SIZE) + " runs past the buffer limit " + limit);
        }
        // nameLen is a long, so the sum above cannot wrap, and passing that check makes the int
        // cast lossless.
        e.streamName = nameLen == 0 ? "" : b.readUnicode((int) nameLen);
        return e;
    }

    /**
     * The stream's simple name: the part between the leading colon and the
     * type, or empty for the default stream.
     */
    public String simpleName() {
        String s = streamName;
        if (s.startsWith(":")) {
            // "::$DATA" becomes ":$DATA", then is cut at index 0 to "", the default stream;
            // ":s:$DATA" gives "s". A name without colons is returned whole.
            s = s.substring(1);
        }
        int colon = s.indexOf(':');
        if (colon >= 0) {
            s = s.substring(0, colon);
        }
        return s;
    }

    /** True for the default data stream — the file's own contents, not an alternate. */
    public boolean isDefaultStream() {
        return simpleName().isEmpty();
    }

    @Override
    public String toString() {
        return "FileStreamInformation[" + streamName + " size=" + streamSize + " alloc=" + streamAllocationSize + "]";
    }
}
