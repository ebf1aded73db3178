package net.garnolia.client.smb2;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.garnolia.client.util.Buf;

/**
 * SMB2 CREATE Request (MS-SMB2 2.2.13).
 *
 * Opens or creates a file, directory, named pipe or volume. Returns a
 * persistent + volatile FileId that the session uses for subsequent
 * READ / WRITE / CLOSE / QUERY_INFO calls.
 *
 * <p><b>Wire layout after the Smb2Header:</b>
 * <pre>
 *   USHORT StructureSize          (57, including 1 byte of buffer trailer)
 *   UCHAR  SecurityFlags          (reserved)
 *   UCHAR  RequestedOplockLevel   (NONE | II | EXCLUSIVE | BATCH | LEASE)
 *   ULONG  ImpersonationLevel     (usually IMPERSONATION)
 *   ULONG64 SmbCreateFlags        (reserved)
 *   ULONG64 Reserved              (reserved)
 *   ULONG  DesiredAccess
 *   ULONG  FileAttributes
 *   ULONG  ShareAccess            (READ | WRITE | DELETE)
 *   ULONG  CreateDisposition      (CREATE / OPEN / OVERWRITE / SUPERSEDE / ...)
 *   ULONG  CreateOptions          (FILE_DIRECTORY_FILE, FILE_SEQUENTIAL_ONLY,
 *                                  FILE_DELETE_ON_CLOSE, ...)
 *   USHORT NameOffset
 *   USHORT NameLength             (UTF-16LE byte length, never null-terminated)
 *   ULONG  CreateContextsOffset   (0 when no contexts)
 *   ULONG  CreateContextsLength
 *   BYTE   Buffer[]               (the name, then optional contexts)
 * </pre>
 *
 * <p>Paths are UTF-16LE, backslash-separated, and <b>without</b> a leading
 * backslash: {@code Docs\Reports\April.xlsx}.
 *
 * @see Smb2CreateResponse
 * @see Smb2CloseRequest
 */
public final class Smb2CreateRequest extends Smb2Request {

    /** Wire StructureSize. */
    public static final int STRUCTURE_SIZE = 57;

    /** Bytes preceding the variable name/contexts buffer. */
    private static final int FIXED_SIZE = 56;

    // ---------- Oplock / lease ----------

    /** SecurityFlags (reserved). */
    public int securityFlags;

    /** Requested {@code SMB2_OPLOCK_LEVEL_*}; 0 = none. */
    public int requestedOplockLevel = NtCreate.OPLOCK_LEVEL_NONE;

    /** {@code SmbImpersonation} levels: 2 = IMPERSONATION is the common default. */
    public int impersonationLevel = NtCreate.IMPERSONATION_IMPERSONATION;

    // ---------- Access masks ----------

    /** Requested access mask. */
    public int desiredAccess = NtCreate.ACCESS_READ;

    /** File attributes for the open (default FILE_ATTRIBUTE_NORMAL). */
    public int fileAttributes = NtCreate.FILE_ATTRIBUTE_NORMAL;

    /** {@code FILE_SHARE_*} bitmask (default READ | WRITE | DELETE). */
    public int shareAccess = NtCreate.FILE_SHARE_ALL;

    /** {@code FILE_OPEN / CREATE / OPEN_IF / OVERWRITE / OVERWRITE_IF /
     *  SUPERSEDE}; default FILE_OPEN. */
    public int createDisposition = NtCreate.FILE_OPEN;

    /** Bitmask from {@code FILE_*} create options, e.g. {@code FILE_NON_DIRECTORY_FILE}. */
    public int createOptions;

    // ---------- Name + create contexts ----------

    /** File or directory path, backslash separated, without leading backslash.
     *  Empty string → opens the tree's root. */
    public String name = "";

    /** Extended-create contexts ({@code DHnQ} durable handle, {@code RqLs}
     *  lease, {@code QFid} on-disk id, etc.). */
    public List<Smb2CreateContext> contexts = new ArrayList<>(2);

    /** DFS operation flag; on decode, taken from the header's
     *  SMB2_FLAGS_DFS_OPERATIONS bit. */
    public boolean dfsOperation;

    /**
     * New empty request (caller sets fields, then encodes).
     */
    public Smb2CreateRequest() {
        super(Smb2Command.CREATE);
    }

    /**
     * @param name relative path within the share
     */
    public Smb2CreateRequest(String name) {
        this();
        // null is mapped to "", which opens the share root; encodeBody relies on name being
        // non-null.
        this.name = name == null ? "" : name;
    }

    /**
     * @param name              relative path within the share
     * @param desiredAccess     file access mask
     * @param fileAttributes    file attributes (read-only, hidden, etc.)
     * @param shareAccess       share access mask
     * @param createDisposition what to do if the file exist / doesn't exist
     * @param createOptions     general create options
     */
    public Smb2CreateRequest(String name,
                             int desiredAccess,
                             int fileAttributes,
                             int shareAccess,
                             int createDisposition,
                             int createOptions) {
        this(name);
        this.desiredAccess = desiredAccess;
        this.fileAttributes = fileAttributes;
        this.shareAccess = shareAccess;
        this.createDisposition = createDisposition;
        this.createOptions = createOptions;
    }

    /** Append a context to the list; chainable. */
    public Smb2CreateRequest addContext(Smb2CreateContext context) {
        this.contexts.add(context);
        return this;
    }

    // ========== Encode / decode ==========

    /** Encodes this body. */
    @Override public void encodeBody(Buf b) {
        // Java's UTF_16LE writes no byte-order mark, so NameLength is exactly two bytes per char.
        byte[] nameBytes = name.isEmpty() ? new byte[0]
                : name.getBytes(StandardCharsets.UTF_16LE);

        // The fixed part is 56 bytes: 2+1+1+4+8+8+5×4+2+2+4+4.
        b.writeShort(STRUCTURE_SIZE);
        b.writeByte(securityFlags);
        b.writeByte(requestedOplockLevel);
        b.writeInt(impersonationLevel);
        b.writeLong(0L);                                            // SmbCreateFlags (reserved)
        b.writeLong(0L);                                            // Reserved
        b.writeInt(desiredAccess);
        b.writeInt(fileAttributes);
        b.writeInt(shareAccess);
        b.writeInt(createDisposition);
        b.writeInt(createOptions);

        // Patch the name/context offsets once we know where the
        // variable area begins.
        int nameOffField = b.position();
        b.writeShort(0);                                            // NameOffset (patched)
        b.writeShort(nameBytes.length);                             // NameLength
        int contextsOffField = b.position();
        b.writeInt(0);                                              // CreateContextsOffset (patched)
        int contextsLenField = b.position();
        b.writeInt(0);                                              // CreateContextsLength (patched)

        // Name lives immediately after the 56-byte fixed area.
        int nameOff = b.position();
        // With the header at position 0, NameOffset is 64 + 56 = 120.
        b.writeShortAt(nameOffField, nameOff);
        // StructureSize 57 counts 56 fixed bytes plus one buffer byte, so the body never ends at
        // the fixed part.
        if (nameBytes.length == 0) {
            // Empty name: write one padding byte; NameLength is 0.
            b.writeByte(0);
        } else {
            b.writeBytes(nameBytes);
        }

        // Without contexts, CreateContextsOffset and CreateContextsLength stay 0 as written.
        if (!contexts.isEmpty()) {
            // Align the contexts list to 8 bytes.
            b.align(8);
            // Because align(8) just ran, encodeList adds no leading padding and totalLen counts
            // only the contexts.
            int ctxStart = b.position();
            int totalLen = Smb2CreateContext.encodeList(contexts, b);
            // The offset is the absolute position in b, which is counted from the header start
            // when the header is written at 0.
            b.writeIntAt(contextsOffField, ctxStart);
            b.writeIntAt(contextsLenField, totalLen);
        }
    }

    /** Decodes the body (PDU already consumed by dispatch). */
    @Override public void decodeBody(Buf b) {
        expectStructureSize(b, STRUCTURE_SIZE, "CREATE request");
        this.securityFlags = b.readUByte();
        this.requestedOplockLevel = b.readUByte();
        this.impersonationLevel = b.readInt();
        b.skip(8);                                                 // SmbCreateFlags
        b.skip(8);                                                 // Reserved
        this.desiredAccess = b.readInt();
        this.fileAttributes = b.readInt();
        this.shareAccess = b.readInt();
        this.createDisposition = b.readInt();
        this.createOptions = b.readInt();

        int nameOff = b.readUShort();
        int nameLen = b.readUShort();
        // Offsets and lengths are read as unsigned values into longs so the bounds checks see them
        // as non-negative.
        long contextsOff = b.readUInt();
        long contextsLen = b.readUInt();

        this.dfsOperation = (header.flags & Smb2Header.FLAGS_DFS_OPERATIONS) != 0;

        // A zero NameLength yields the share root, whatever NameOffset holds.
        if (nameLen == 0) {
            this.name = "";
        } else {
            // The name must lie after the 64-byte header and inside the PDU.
            if (nameOff < Smb2Header.SIZE
                    || (long) nameOff + nameLen > b.limit()) {
                throw new Smb2DecodeException("CREATE request: name at " + nameOff
                        + "+" + nameLen + " runs past the PDU end " + b.limit());
            }
            b.position(nameOff);
            this.name = b.readUnicode(nameLen);
        }
        if (contextsOff != 0 && contextsLen > 0) {
            // Same check for the create-context chain.
            if (contextsOff < Smb2Header.SIZE
                    || contextsOff + contextsLen > b.limit()) {
                throw new Smb2DecodeException("CREATE request: create contexts at "
                        + contextsOff + "+" + contextsLen
                        + " run past the PDU end " + b.limit());
            }
            // Both casts are safe because offset plus length is bounded by b.limit().
            b.position((int) contextsOff);
            this.contexts = Smb2CreateContext.decodeList(b, (int) contextsLen);
        } else {
            // A mutable list is used so addContext still works on a decoded request.
            this.contexts = new ArrayList<>(0);
        }
    }

    /** Returns a new {@link Smb2CreateResponse}. */
    @Override public Smb2Response createResponse() {
        return new Smb2CreateResponse();
    }

    /** {@code true} when {@link #dfsOperation} is set. */
    @Override public boolean isDfsOperation() {
        return dfsOperation;
    }

    /** {@inheritDoc} */
    @Override public int suggestedBufferSize() {
        // Header + fixed body + UTF-16 name, plus each context with
        // up to 8 bytes of alignment.
        int size = Smb2Header.SIZE + FIXED_SIZE
                + Math.max(1, name.length() * 2);
        // Each context may need up to 8 alignment bytes in front of it, so this is an upper
        // estimate rather than an exact size.
        for (Smb2CreateContext c : contexts) {
            size += 8 + c.encodedLength();
        }
        return size;
    }

    @Override public String toString() {
        return "CREATE[" + (name.isEmpty() ? "<share root>" : name)
                + " access=0x" + Integer.toHexString(desiredAccess)
                + " disp=" + createDisposition
                + " opts=0x" + Integer.toHexString(createOptions)
                + (contexts.isEmpty() ? "" : " ctx=" + contexts.size())
                + "]";
    }
}
