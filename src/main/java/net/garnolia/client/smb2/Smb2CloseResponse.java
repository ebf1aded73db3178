package net.garnolia.client.smb2;

import net.garnolia.client.util.Buf;

/**
 * SMB2 CLOSE Response (MS-SMB2 2.2.16).
 *
 * The attribute fields are populated only when the matching request set
 * {@link Smb2CloseRequest#FLAG_POSTQUERY_ATTRIB}; otherwise the server
 * leaves them zero. Callers asserting they want the attributes should
 * check {@link #hasAttributes()} to avoid mistaking a server-set zero for
 * an actual zero-length final file.
 *
 * <p><b>Wire layout after the Smb2Header:</b>
 * <pre>
 *   USHORT StructureSize (60)
 *   USHORT Flags
 *   ULONG  Reserved
 *   FILETIME CreationTime
 *   FILETIME LastAccessTime
 *   FILETIME LastWriteTime
 *   FILETIME ChangeTime
 *   ULONG64  AllocationSize
 *   ULONG64  EndOfFile
 *   ULONG    FileAttributes
 * </pre>
 */
public final class Smb2CloseResponse extends Smb2Response {

    /** Wire StructureSize. */
    public static final int STRUCTURE_SIZE = 60;

    /** Echoes the request flag — set if attributes are populated. */
    public int flags;

    /** File's creation time (Windows FILETIME, ms-since-epoch via Buf). */
    public long creationTime;

    /** File's last-access time. */
    public long lastAccessTime;

    /** File's last-write time. */
    public long lastWriteTime;

    /** File's change time. */
    public long changeTime;

    /** Bytes reserved on disk. */
    public long allocationSize;

    /** File's exact byte length. */
    public long endOfFile;

    /** Final FileAttributes (FILE_ATTRIBUTE_*). */
    public int fileAttributes;

    /**
     * New empty response.
     */
    public Smb2CloseResponse() {
        super(Smb2Command.CLOSE);
    }

    // ========== Encode / decode ==========

    /** Decodes the body. */
    @Override public void decodeBody(Buf b) {
        // The 60 body bytes are 2 + 2 + 4 + 4×8 + 8 + 8 + 4.
        expectStructureSize(b, STRUCTURE_SIZE, "CLOSE response");
        this.flags = b.readUShort();
        b.skip(4);                                                 // Reserved
        this.creationTime = b.readFileTime();
        this.lastAccessTime = b.readFileTime();
        this.lastWriteTime = b.readFileTime();
        this.changeTime = b.readFileTime();
        this.allocationSize = b.readLong();
        this.endOfFile = b.readLong();
        this.fileAttributes = b.readInt();
    }

    /** Encodes the body. */
    @Override public void encodeBody(Buf b) {
        b.writeShort(STRUCTURE_SIZE);
        b.writeShort(flags);
        // Reserved is always written as 0; decode skips it without keeping its value.
        b.writeInt(0);
        b.writeFileTime(creationTime);
        b.writeFileTime(lastAccessTime);
        b.writeFileTime(lastWriteTime);
        b.writeFileTime(changeTime);
        b.writeLong(allocationSize);
        b.writeLong(endOfFile);
        b.writeInt(fileAttributes);
    }

    /** {@inheritDoc} */
    @Override public int suggestedBufferSize() {
        // 64 + 60 = 124 bytes, exact, since the body has no variable part.
        return Smb2Header.SIZE + STRUCTURE_SIZE;
    }

    /**
     * {@code true} when the request asked for post-query attributes; the
     * other fields are valid only in that case.
     *
     * @return whether the post-query attributes were populated
     */
    public boolean hasAttributes() {
        // This tests the flags echoed in this response, not those of the request that was sent.
        return (flags & Smb2CloseRequest.FLAG_POSTQUERY_ATTRIB) != 0;
    }
}
