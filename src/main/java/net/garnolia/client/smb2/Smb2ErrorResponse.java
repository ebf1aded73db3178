package net.garnolia.client.smb2;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.garnolia.client.util.Buf;
import net.garnolia.client.util.Hex;

/**
 * SMB2 ERROR Response (MS-SMB2 2.2.2): a 9-byte error fixed part followed by
 * {@code ByteCount} bytes of error data. When {@link #errorContextCount} is
 * non-zero the data region is parsed as a chain of {@code ERROR_CONTEXT} entries.
 *
 * <pre>
 *   Offset  Size  Field
 *    0       2    StructureSize (9)
 *    2       1    ErrorContextCount
 *    3       1    Reserved
 *    4       4    ByteCount
 *    8    variable ErrorData
 * </pre>
 */
public final class Smb2ErrorResponse extends Smb2Response {

    /** Spec-fixed StructureSize of the ERROR response. */
    public static final int STRUCTURE_SIZE = 9;

    /** ErrorId value to use when we have no specific id to report. */
    public static final int ERROR_ID_DEFAULT = 0;

    /** SymLinkErrorTag ("SYML" little-endian) of the symbolic link error response. */
    public static final int SYMLINK_ERROR_TAG = 0x4C4D_5953;

    /** Symlink flag bit: the substitute path is relative. */
    public static final int SYMLINK_FLAG_RELATIVE = 0x0000_0001;

    /** Size of the fixed fields of a symlink error payload, before the path buffer. */
    private static final int SYMLINK_FIXED_SIZE = 28;

    /** How many error contexts the data region is expected to contain. */
    public int errorContextCount;

    /** Raw error data region (at most {@code ByteCount} bytes). Empty if the server returned ByteCount=0. */
    public byte[] errorData = new byte[0];

    /** Parsed error contexts — empty unless {@code errorContextCount > 0}. */
    public final List<ErrorContext> errorContexts = new ArrayList<>();

    /**
     * The caller supplies the command because an ERROR body can answer any command.
     */
    public Smb2ErrorResponse(int command) {
        super(command);
    }

    @Override
    public void decodeBody(Buf b) {
        expectStructureSize(b, STRUCTURE_SIZE, "ERROR response");
        errorContextCount = b.readUByte();
        b.skip(1); // Reserved
        long byteCount = b.readUInt();

        // Reset before reading so a reused instance never keeps contexts or data from an earlier
        // decode.
        errorContexts.clear();
        errorData = new byte[0];
        if (byteCount == 0) {
            return;
        }
        // ByteCount is clamped to what the buffer still holds, so a short packet yields truncated
        // data instead of an exception. The cast is safe because the minimum never exceeds an int.
        int toRead = (int) Math.min(byteCount, b.remaining());
        errorData = b.readBytes(toRead);

        // With a context count of zero, errorData stays unparsed here; symlinkError() still tries
        // it directly.
        if (errorContextCount > 0) {
            parseContexts();
        }
    }

    /**
     * When {@link #errorData} is empty but {@link #errorContexts} is populated,
     * the contexts are serialized into the data region (overriding
     * {@link #errorContextCount}); otherwise {@code errorData} is written verbatim.
     */
    @Override
    public void encodeBody(Buf b) {
        // A null errorData is treated as empty. When contexts fill the data region,
        // errorContextCount is rewritten to their number so the count and the data agree.
        byte[] data = errorData == null ? new byte[0] : errorData;
        if (data.length == 0 && !errorContexts.isEmpty()) {
            data = encodeContexts(errorContexts);
            errorContextCount = errorContexts.size();
        }
        b.writeShort(STRUCTURE_SIZE);
        b.writeByte(errorContextCount);
        b.writeByte(0);                       // Reserved
        b.writeUInt(data.length);             // ByteCount
        if (data.length == 0) {
            // With ByteCount 0 the body is padded to the 9-byte fixed size.
            b.writeByte(0);
        } else {
            b.writeBytes(data);
        }
    }

    /**
     * Serialize a chain of error contexts into the {@code ErrorData} region: each
     * entry is {@code Length(4)} + {@code ErrorId(4)} + {@code Data[Length]}, and
     * every entry after the first starts on an 8-byte boundary.
     */
    private static byte[] encodeContexts(List<ErrorContext> list) {
        Buf eb = new Buf();
        for (int i = 0; i < list.size(); i++) {
            // Alignment is measured from the start of ErrorData, matching the padding
            // parseContexts skips.
            if (i > 0) eb.align(8);
            ErrorContext c = list.get(i);
            eb.writeUInt(c.data.length);
            eb.writeInt(c.id);
            eb.writeBytes(c.data);
        }
        return eb.toBytes();
    }

    @Override
    public boolean decodesOnStatus(int status) {
        // ERROR is a real message format; decodeBody runs regardless of status.
        return true;
    }

    private void parseContexts() {
        Buf eb = new Buf(errorData);
        for (int i = 0; i < errorContextCount; i++) {
            // Consecutive contexts are aligned to 8-byte boundaries.
            if (i > 0) {
                // Pads up to the next multiple of 8 from the start of errorData: position 13 gives
                // pad 3, and position 16 gives pad 0.
                int pad = (8 - (eb.position() % 8)) % 8;
                // Parsing stops silently on truncation. Contexts already added are kept, so the
                // list may be shorter than errorContextCount.
                if (pad > eb.remaining()) return; // truncated / malformed
                eb.skip(pad);
            }
            if (eb.remaining() < 8) return;       // not even room for the 8-byte fixed part
            long length = eb.readUInt();
            int id = eb.readInt();
            // A Length larger than what remains is clamped rather than rejected.
            byte[] data = eb.readBytes((int) Math.min(length, eb.remaining()));
            errorContexts.add(new ErrorContext(id, data));
        }
    }

    /** True if the server returned STATUS_STOPPED_ON_SYMLINK. */
    public boolean isSymlink() {
        return status() == NtStatus.STOPPED_ON_SYMLINK;
    }

    /**
     * Find and parse the symbolic link payload: each error context's data is
     * tried first, then {@link #errorData}. Returns null if no symlink payload
     * is present.
     */
    public SymlinkError symlinkError() {
        // Contexts are tried first, then the raw data region, and the first payload carrying the
        // symlink tag wins.
        for (ErrorContext c : errorContexts) {
            SymlinkError s = parseSymlink(c.data);
            if (s != null) return s;
        }
        return parseSymlink(errorData);
    }

    /** Parse one symbolic link error payload; null if {@code data} is not one. */
    public static SymlinkError parseSymlink(byte[] data) {
        // The fixed part is 4 + 4 + 4 + six 2-byte fields + 4 = 28 bytes, so anything shorter
        // cannot hold it.
        if (data == null || data.length < SYMLINK_FIXED_SIZE) return null;
        Buf b = new Buf(data);
        SymlinkError s = new SymlinkError();
        s.symLinkLength = b.readUInt();
        if (b.readInt() != SYMLINK_ERROR_TAG) return null;      // not a symlink payload
        s.reparseTag = b.readInt();
        s.reparseDataLength = b.readUShort();
        s.unparsedPathLength = b.readUShort();
        s.substituteNameOffset = b.readUShort();
        s.substituteNameLength = b.readUShort();
        s.printNameOffset = b.readUShort();
        s.printNameLength = b.readUShort();
        s.flags = b.readInt();

        // PathBuffer begins immediately after the fixed part.
        int pathBuffer = b.position();
        // Both name offsets are relative to the path buffer at byte 28, not to the start of data.
        s.substituteName = name(data, pathBuffer, s.substituteNameOffset, s.substituteNameLength);
        s.printName = name(data, pathBuffer, s.printNameOffset, s.printNameLength);
        return s;
    }

    private static String name(byte[] data, int base, int offset, int length) {
        if (length <= 0) return "";
        // Computed in long so base plus offset cannot wrap. A name that is empty or falls outside
        // data decodes as "" rather than throwing.
        long from = (long) base + offset;
        if (from < 0 || from + length > data.length) return "";
        return new String(data, (int) from, length, StandardCharsets.UTF_16LE);
    }

    /** One {@code ERROR_CONTEXT} entry: a little-endian {@code ErrorId} plus raw data. */
    public static final class ErrorContext {
        public final int id;
        public final byte[] data;

        public ErrorContext(int id, byte[] data) {
            this.id = id;
            // Null data is stored as an empty array, so length checks and toString never see null.
            this.data = data == null ? new byte[0] : data;
        }

        @Override
        public String toString() {
            return String.format("ErrorContext[id=0x%08X %d bytes]", id, data.length);
        }
    }

    /**
     * The symbolic link error payload carried by STATUS_STOPPED_ON_SYMLINK, with
     * the substitute and print names decoded.
     */
    public static final class SymlinkError {
        public long symLinkLength;
        public int reparseTag;
        public int reparseDataLength;
        public int unparsedPathLength;
        public int substituteNameOffset;
        public int substituteNameLength;
        public int printNameOffset;
        public int printNameLength;
        /** {@link #SYMLINK_FLAG_RELATIVE} when the substitute path is relative. */
        public int flags;
        public String substituteName = "";
        public String printName = "";

        public boolean isRelative() {
            return (flags & SYMLINK_FLAG_RELATIVE) != 0;
        }

        @Override
        public String toString() {
            return "SymlinkError[" + (isRelative() ? "relative " : "absolute ") + substituteName
                    + " unparsed=" + unparsedPathLength + "B]";
        }
    }

    @Override
    public String toString() {
        return "Smb2ErrorResponse[" + Smb2Command.name(header.command)
                + " " + NtStatus.describe(status())
                + (errorContextCount > 0 ? " contexts=" + errorContextCount : "")
                + (errorData.length > 0 ? " data=" + Hex.encode(errorData) : "")
                + "]";
    }
}
