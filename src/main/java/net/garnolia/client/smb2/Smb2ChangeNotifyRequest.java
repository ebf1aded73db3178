/*
 * Builds and parses the fixed 32-byte body of a directory change-watch request: a flags word, the
 * largest reply the client accepts, the directory's 16-byte FileId and a mask of change kinds. The
 * public fields carry these values between the caller, encodeBody and decodeBody. createResponse
 * pairs the request with its response type, and creditCharge derives the cost from the reply size.
 */
package net.garnolia.client.smb2;

import net.garnolia.client.util.Buf;

/**
 * SMB2/3 CHANGE_NOTIFY request. Watches a directory, optionally its whole subtree, for changes.
 * <p>
 * The file identifier is the directory's FileId (16 bytes).
 */
public final class Smb2ChangeNotifyRequest extends Smb2Request {

    public static final int STRUCTURE_SIZE = 32;

    /** Watch the whole subtree (a change in any descendant fires the watch). */
    public static final int WATCH_TREE = 0x0001;

    // CompletionFilter bit flags (FILE_NOTIFY_CHANGE_*).
    public static final int FILE_NOTIFY_CHANGE_FILE_NAME = 0x00000001;
    public static final int FILE_NOTIFY_CHANGE_DIR_NAME = 0x00000002;
    public static final int FILE_NOTIFY_CHANGE_ATTRIBUTES = 0x00000004;
    public static final int FILE_NOTIFY_CHANGE_SIZE = 0x00000008;
    public static final int FILE_NOTIFY_CHANGE_LAST_WRITE = 0x00000010;
    public static final int FILE_NOTIFY_CHANGE_LAST_ACCESS = 0x00000020;
    public static final int FILE_NOTIFY_CHANGE_CREATION = 0x00000040;
    public static final int FILE_NOTIFY_CHANGE_EA = 0x00000080;
    public static final int FILE_NOTIFY_CHANGE_SECURITY = 0x00000100;
    public static final int FILE_NOTIFY_CHANGE_STREAM_NAME = 0x00000200;
    public static final int FILE_NOTIFY_CHANGE_STREAM_SIZE = 0x00000400;
    public static final int FILE_NOTIFY_CHANGE_STREAM_WRITE = 0x00000800;

    /**
     * Default filter: file name, dir name, attributes, size, last write and creation.
     */
    public static final int FILE_NOTIFY_CHANGE_DEFAULT = FILE_NOTIFY_CHANGE_FILE_NAME | FILE_NOTIFY_CHANGE_DIR_NAME | FILE_NOTIFY_CHANGE_ATTRIBUTES | FILE_NOTIFY_CHANGE_LAST_WRITE | FILE_NOTIFY_CHANGE_SIZE | FILE_NOTIFY_CHANGE_CREATION;

    public int flags;
    /**
     * creditCharge reads this value as unsigned.
     */
    public int outputBufferLength = 0x00010000; // 64 KiB
    public byte[] fileId;
    public int completionFilter = FILE_NOTIFY_CHANGE_DEFAULT;

    /**
     * Creates an unpopulated CHANGE_NOTIFY request, to be filled by {@link #decodeBody}.
     */
    public Smb2ChangeNotifyRequest() {
        super(Smb2Command.CHANGE_NOTIFY);
    }

    /**
     * The fileId array is kept by reference with no length check; the 16-byte check happens only
     * in encodeBody.
     */
    public Smb2ChangeNotifyRequest(byte[] fileId, int completionFilter, boolean watchTree, int outputBufferLength) {
        this();
        this.fileId = fileId;
        this.completionFilter = completionFilter;
        this.flags = watchTree ? WATCH_TREE : 0;
        this.outputBufferLength = outputBufferLength;
    }

    @Override
    public void encodeBody(Buf b) {
        // The body is 2+2+4+16+4+4 = 32 bytes, matching STRUCTURE_SIZE, so a FileId of any other
        // length is rejected before any byte is written.
        if (fileId == null || fileId.length != 16)
            throw new IllegalStateException("CHANGE_NOTIFY: FileId must be 16 bytes");
        b.writeShort(STRUCTURE_SIZE);
        b.writeShort(flags);
        b.writeInt(outputBufferLength);
        b.writeBytes(fileId, 0, 16);
        b.writeInt(completionFilter);
        b.writeInt(0); // Reserved
    }

    @Override
    public void decodeBody(Buf b) {
        expectStructureSize(b, STRUCTURE_SIZE, "CHANGE_NOTIFY request");
        this.flags = b.readUShort();
        this.outputBufferLength = b.readInt();
        this.fileId = b.readRaw16();
        this.completionFilter = b.readInt();
        b.skip(4); // Reserved
    }

    @Override
    public Smb2Response createResponse() {
        return new Smb2ChangeNotifyResponse();
    }

    @Override
    public int creditCharge() {
        // Masking with 0xFFFFFFFFL passes a length with bit 31 set as a large positive long, not a
        // negative one.
        return creditsFor(outputBufferLength & 0xFFFFFFFFL);
    }

    @Override
    public int suggestedBufferSize() {
        // The body has no variable part, so the header plus the 32-byte body is the whole encoded
        // message.
        return Smb2Header.SIZE + STRUCTURE_SIZE;
    }

    @Override
    public String toString() {
        // The default filter 0x5F with watchTree true and 65536 bytes prints
        // "CHANGE_NOTIFY[filter=0x5f tree out=65536]"; toHexString gives lowercase digits.
        return "CHANGE_NOTIFY[filter=0x" + Integer.toHexString(completionFilter) + ((flags & WATCH_TREE) != 0 ? " tree" : "") + " out=" + outputBufferLength + "]";
    }
}
