package net.garnolia.client.smb2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.garnolia.client.util.Buf;

/**
 * SMB2 CHANGE_NOTIFY Response (MS-SMB2 2.2.36).
 *
 * Carries the FILE_NOTIFY_INFORMATION chain covering the changes that have
 * happened in, or below, the watched directory. Each entry is the pair
 * {@code (ACTION, FileName)} and the chain is laid out with 4-byte
 * alignment between entries.
 *
 * <p>The body is also decoded on STATUS_NOTIFY_ENUM_DIR, which the server
 * returns when it couldn't enumerate the changes.
 *
 * <p><b>Wire layout after the Smb2Header:</b>
 * <pre>
 *   USHORT StructureSize (9)
 *   USHORT OutputBufferOffset
 *   ULONG  OutputBufferLength
 *   UCHAR  Buffer[OutputBufferLength]  -- FILE_NOTIFY_INFORMATION chain
 * </pre>
 */
public final class Smb2ChangeNotifyResponse extends Smb2Response {

    /** Wire StructureSize. */
    private static final int STRUCTURE_SIZE = 9;

    /**
     * Size of the fixed part of a FILE_NOTIFY_INFORMATION entry
     * (NextEntryOffset, Action, FileNameLength).
     */
    private static final int ENTRY_HEADER_SIZE = 12;

    /** Empty buffer substituted when the response carries no entries. */
    private static final byte[] EMPTY = new byte[0];

    /** {@code FILE_ACTION_ADDED} — file added. */
    public static final int FILE_ACTION_ADDED = 0x0000_0001;
    /** {@code FILE_ACTION_REMOVED} — file removed. */
    public static final int FILE_ACTION_REMOVED = 0x0000_0002;
    /** {@code FILE_ACTION_MODIFIED} — file/dir metadata changed. */
    public static final int FILE_ACTION_MODIFIED = 0x0000_0003;
    /** {@code FILE_ACTION_RENAMED_OLD_NAME} — old leg of a rename. */
    public static final int FILE_ACTION_RENAMED_OLD_NAME = 0x0000_0004;
    /** {@code FILE_ACTION_RENAMED_NEW_NAME} — new leg of a rename. */
    public static final int FILE_ACTION_RENAMED_NEW_NAME = 0x0000_0005;
    /** {@code FILE_ACTION_ADDED_STREAM}. */
    public static final int FILE_ACTION_ADDED_STREAM = 0x0000_0006;
    /** {@code FILE_ACTION_REMOVED_STREAM}. */
    public static final int FILE_ACTION_REMOVED_STREAM = 0x0000_0007;
    /** {@code FILE_ACTION_MODIFIED_STREAM}. */
    public static final int FILE_ACTION_MODIFIED_STREAM = 0x0000_0008;
    /** {@code FILE_ACTION_REMOVED_BY_DELETE}. */
    public static final int FILE_ACTION_REMOVED_BY_DELETE = 0x0000_0009;
    /** {@code FILE_ACTION_ID_NOT_TUNNELLED}. */
    public static final int FILE_ACTION_ID_NOT_TUNNELLED = 0x0000_000A;
    /** {@code FILE_ACTION_TUNNELLED_ID_COLLISION}. */
    public static final int FILE_ACTION_TUNNELLED_ID_COLLISION = 0x0000_000B;

    // ========== Decoded state ==========

    /** Byte offset of the output buffer. */
    public int outputBufferOffset;

    /** Length of the output buffer in bytes (0 = no changes detected). */
    public int outputBufferLength;

    /** Raw output buffer. */
    public byte[] buffer = EMPTY;

    /** Parsed notifications (decoded eagerly during {@link #decodeBody}). */
    public List<Notification> notifications = Collections.emptyList();

    /**
     * One {@code (action, fileName)} pair from the output-buffer chain.
     * {@code fileName} is relative to the watched directory.
     */
    public static final class Notification {
        /** {@code FILE_ACTION_*} code. */
        public final int action;
        /** File name relative to the watched directory. */
        public final String fileName;

        /**
         * @param action   {@code FILE_ACTION_*} code
         * @param fileName name relative to the watched directory
         */
        public Notification(int action, String fileName) {
            this.action = action;
            this.fileName = fileName;
        }


        /** Human-readable action label for logging / tests. */
        public String actionName() {
            switch (action) {
                case FILE_ACTION_ADDED: return "ADDED";
                case FILE_ACTION_REMOVED: return "REMOVED";
                case FILE_ACTION_MODIFIED: return "MODIFIED";
                case FILE_ACTION_RENAMED_OLD_NAME: return "RENAMED_OLD_NAME";
                case FILE_ACTION_RENAMED_NEW_NAME: return "RENAMED_NEW_NAME";
                case FILE_ACTION_ADDED_STREAM: return "ADDED_STREAM";
                case FILE_ACTION_REMOVED_STREAM: return "REMOVED_STREAM";
                case FILE_ACTION_MODIFIED_STREAM: return "MODIFIED_STREAM";
                case FILE_ACTION_REMOVED_BY_DELETE: return "REMOVED_BY_DELETE";
                case FILE_ACTION_ID_NOT_TUNNELLED: return "ID_NOT_TUNNELLED";
                case FILE_ACTION_TUNNELLED_ID_COLLISION: return "TUNNELLED_ID_COLLISION";
                default: return "ACTION(" + action + ")";
            }
        }

        @Override public String toString() { return actionName() + " " + fileName; }
    }

    /**
     * New empty response.
     */
    public Smb2ChangeNotifyResponse() {
        super(Smb2Command.CHANGE_NOTIFY);
    }

    /**
     * A STATUS_NOTIFY_ENUM_DIR reply still has its body decoded. This returns true for that
     * status only.
     */
    @Override public boolean decodesOnStatus(int status) {
        return status == NtStatus.NOTIFY_ENUM_DIR;
    }

    // ========== Encode / decode ==========

    @Override public void decodeBody(Buf b) {
        expectStructureSize(b, STRUCTURE_SIZE, "CHANGE_NOTIFY response");

        this.outputBufferOffset = b.readUShort();
        // Read as an unsigned 32-bit value into a long, so a huge length stays positive and fails
        // the bounds check below instead of wrapping negative.
        long len = b.readUInt();
        // With a zero length the offset is kept but not checked. The buffer and list are reset so
        // nothing from an earlier decode remains.
        if (len == 0) {
            this.outputBufferLength = 0;
            this.buffer = EMPTY;
            this.notifications = Collections.emptyList();
            return;
        }
        // The buffer must lie after the 64-byte header and inside the PDU.
        if (outputBufferOffset < Smb2Header.SIZE
                || outputBufferOffset + len > b.limit()) {
            throw new Smb2DecodeException("CHANGE_NOTIFY response: buffer at "
                    + outputBufferOffset + " length " + len
                    + " runs past the " + b.limit() + "-byte PDU");
        }
        // The cast cannot overflow: the check above bounds len by limit minus offset, which fits
        // in an int.
        this.outputBufferLength = (int) len;

        // The offset is a position in b, which the 64-byte minimum treats as counted from the
        // start of the header.
        b.position(outputBufferOffset);
        this.buffer = b.readBytes(outputBufferLength);
        // parse repositions b for every entry, so the cursor left by readBytes does not matter.
        // Afterwards b sits at the end of the last name, not necessarily at the end of the buffer.
        this.notifications = parse(b, outputBufferOffset,
                outputBufferOffset + outputBufferLength);
    }

    @Override public void encodeBody(Buf b) {
        // A non-empty notifications list wins over the raw buffer. A decoded response is therefore
        // re-encoded from a rebuilt chain, and its padding may differ from the bytes received.
        byte[] payload = (notifications != null && !notifications.isEmpty())
                ? buildChain(notifications)
                : (buffer == null ? EMPTY : buffer);
        int len = payload.length;

        b.writeShort(STRUCTURE_SIZE);
        int offsetField = b.position();
        b.writeShort(0);                                       // OutputBufferOffset (patch)
        b.writeInt(len);                                       // OutputBufferLength

        int dataStart = b.position();
        // The offset is the absolute position after the 8 fixed body bytes. For example, it is 72
        // when the 64-byte header starts at position 0.
        b.writeShortAt(offsetField, dataStart);
        // Encoding updates the decoded fields so they describe exactly what was written.
        this.outputBufferOffset = dataStart;
        this.outputBufferLength = len;
        this.buffer = payload;

        // StructureSize 9 counts the 8 fixed bytes plus one buffer byte, so the body is never
        // shorter than 9 bytes.
        if (len == 0) {
            // Empty buffer: write one padding byte; OutputBufferLength stays 0.
            b.writeByte(0);
        } else {
            b.writeBytes(payload, 0, len);
        }
    }

    /** Encodes a list of notifications as a FILE_NOTIFY_INFORMATION chain. */
    private static byte[] buildChain(List<Notification> list) {
        Buf out = new Buf(64);
        for (int i = 0; i < list.size(); i++) {
            Notification n = list.get(i);
            int entryStart = out.position();
            out.writeInt(0);                       // NextEntryOffset, patch later
            out.writeInt(n.action);                // Action
            int fnLenField = out.position();
            out.writeInt(0);                       // FileNameLength, patch
            int fnStart = out.position();
            // A null name is written as an empty name with FileNameLength 0.
            out.writeUnicode(n.fileName == null ? "" : n.fileName);
            // The length is measured from positions rather than from the string length, so it
            // counts exactly what writeUnicode produced.
            int fnLen = out.position() - fnStart;
            out.writeIntAt(fnLenField, fnLen);
            // Every entry but the last is 4-byte aligned and linked to the
            // next; the last keeps NextEntryOffset 0 and is not padded.
            if (i < list.size() - 1) {
                out.align(4);
                // If the name takes 10 bytes, the entry is 22 bytes, is padded to 24, and gets
                // NextEntryOffset 24.
                int next = out.position() - entryStart;
                out.writeIntAt(entryStart, next);
            }
        }
        return out.toBytes();
    }

    /** {@inheritDoc} */
    @Override public int suggestedBufferSize() {
        // This is 64 header bytes plus 8 fixed body bytes plus the buffer. The max(1, ...) covers
        // the padding byte written for an empty buffer.
        return Smb2Header.SIZE + 8 + Math.max(1, buffer == null ? 0 : buffer.length);
    }

    /** Parses the FILE_NOTIFY_INFORMATION chain. */
    private static List<Notification> parse(Buf b, int start, int end) {
        List<Notification> out = new ArrayList<>();
        int entry = start;
        while (true) {
            // The 12-byte fixed part of every entry must fit before end, including the first
            // entry.
            if (entry + ENTRY_HEADER_SIZE > end) {
                throw new Smb2DecodeException("FILE_NOTIFY_INFORMATION at " + entry
                        + " is truncated: only " + (end - entry) + " bytes remain");
            }
            b.position(entry);
            // Unsigned reads keep large offsets and lengths positive so the range checks below
            // reject them.
            long nextOffset = b.readUInt();
            int action = b.readInt();
            long nameLen = b.readUInt();
            // Names are 2-byte code units, so an odd byte count cannot be a whole name.
            if ((nameLen & 1) != 0) {
                throw new Smb2DecodeException("FILE_NOTIFY_INFORMATION: odd FileNameLength " + nameLen);
            }
            // nameLen is a long, so this sum cannot overflow int.
            if (entry + ENTRY_HEADER_SIZE + nameLen > end) {
                throw new Smb2DecodeException("FILE_NOTIFY_INFORMATION at " + entry
                        + ": FileNameLength " + nameLen + " overruns the buffer");
            }
            // The cast is safe because the check above bounds nameLen by the space left in the
            // buffer.
            String fileName = b.readUnicode((int) nameLen);
            out.add(new Notification(action, fileName));
            if (nextOffset == 0) break;
            // Each hop must advance by at least a full entry header and land strictly before end.
            // The walk therefore only moves forward and always terminates.
            if (nextOffset < ENTRY_HEADER_SIZE || entry + nextOffset >= end) {
                throw new Smb2DecodeException("FILE_NOTIFY_INFORMATION at " + entry
                        + ": NextEntryOffset " + nextOffset + " does not point at a further entry");
            }
            // The cast is safe because entry + nextOffset is below end.
            entry += (int) nextOffset;
        }
        return out;
    }

    @Override public String toString() {
        return "CHANGE_NOTIFY response[" + notifications.size() + " notifications]";
    }
}
