package net.garnolia.client.smb2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.garnolia.client.util.Buf;
import net.garnolia.client.util.Hex;

/**
 * SMB2 CREATE Response (MS-SMB2 2.2.14).
 *
 * <p>The {@code FileId} returned here is what every subsequent READ / WRITE /
 * QUERY_INFO / SET_INFO / FLUSH / CLOSE references:
 *
 * <pre>
 *   Offset  Size  Field
 *    0       2    StructureSize (89)
 *    2       1    OplockLevel
 *    3       1    Flags
 *    4       4    CreateAction      (2 = created)
 *    8       8    CreationTime      (FILETIME)
 *   16       8    LastAccessTime    (FILETIME)
 *   24       8    LastWriteTime     (FILETIME)
 *   32       8    ChangeTime        (FILETIME)
 *   40       8    AllocationSize
 *   48       8    EndofFile
 *   56       4    FileAttributes
 *   60       4    Reserved2
 *   64      16    FileId
 *   80       4    CreateContextsOffset (position within the PDU buffer)
 *   84       4    CreateContextsLength
 * </pre>
 */
public final class Smb2CreateResponse extends Smb2Response {

    /**
     * The value counts the 88-byte fixed part plus one byte of the variable part, which is why
     * encoding writes a padding byte when there are no contexts.
     */
    public static final int STRUCTURE_SIZE = 89;

    public static final int FLAG_REPARSEPOINT = 1;

    public int oplockLevel;
    public int flags;
    public int createAction;
    public long creationTime;
    public long lastAccessTime;
    public long lastWriteTime;
    public long changeTime;
    public long allocationSize;
    public long endOfFile;
    public int fileAttributes;
    public byte[] fileId;
    /**
     * Starts as the immutable empty list. decodeBody always replaces it with a mutable list.
     */
    public List<Smb2CreateContext> contexts = Collections.emptyList();

    public Smb2CreateResponse() {
        super(Smb2Command.CREATE);
    }

    @Override
    public void decodeBody(Buf b) {
        expectStructureSize(b, STRUCTURE_SIZE, "CREATE response");
        oplockLevel = b.readUByte();
        flags = b.readUByte();
        createAction = b.readInt();
        creationTime = b.readFileTime();
        lastAccessTime = b.readFileTime();
        lastWriteTime = b.readFileTime();
        changeTime = b.readFileTime();
        allocationSize = b.readLong();
        endOfFile = b.readLong();
        fileAttributes = b.readInt();
        b.skip(4); // Reserved2
        fileId = b.readRaw16();
        long ctxOffset = b.readUInt();
        long ctxLength = b.readUInt();
        // ctxLength is read as unsigned, so this test only catches a length of zero.
        if (ctxOffset == 0 || ctxLength <= 0) {
            contexts = new ArrayList<>(0);
            return;
        }
        // The context offset is a position within the PDU buffer. A context
        // chain that would run past the PDU is rejected.
        if (ctxOffset > b.limit() || ctxOffset + ctxLength > b.limit()) {
            throw new Smb2DecodeException("CREATE response: create contexts at " + ctxOffset
                    + "+" + ctxLength + " run past the PDU end " + b.limit());
        }
        // The cast cannot truncate because the check above bounds ctxOffset by the limit. Both
        // fields are 32-bit unsigned, so their sum in long cannot overflow. For example, offset
        // 152 with length 40 against a limit of 180 is rejected, since 192 > 180.
        b.position((int) ctxOffset);
        contexts = Smb2CreateContext.decodeList(b, (int) ctxLength);
    }

    @Override
    public void encodeBody(Buf b) {
        if (fileId == null || fileId.length != 16) {
            throw new IllegalStateException("CREATE response: fileId must be 16 bytes");
        }
        b.writeShort(STRUCTURE_SIZE);
        b.writeByte(oplockLevel);
        b.writeByte(flags);
        b.writeInt(createAction);
        b.writeFileTime(creationTime);
        b.writeFileTime(lastAccessTime);
        b.writeFileTime(lastWriteTime);
        b.writeFileTime(changeTime);
        b.writeLong(allocationSize);
        b.writeLong(endOfFile);
        b.writeInt(fileAttributes);
        b.writeInt(0);                      // Reserved2
        b.writeBytes(fileId, 0, 16);
        // Offset and length are written as zero placeholders. They are back-patched once the
        // contexts have been laid out.
        int ctxOffField = b.position();
        b.writeInt(0);
        int ctxLenField = b.position();
        b.writeInt(0);
        if (contexts.isEmpty()) {
            b.writeByte(0);  // fixed-part padding byte
        } else {
            // Contexts start on an 8-byte boundary. ctxStart is taken after the alignment, so the
            // offset points at the first context rather than at the padding.
            b.align(8);
            int ctxStart = b.position();   // position within the PDU buffer
            int written = Smb2CreateContext.encodeList(contexts, b);
            b.writeIntAt(ctxOffField, ctxStart);
            b.writeIntAt(ctxLenField, written);
        }
    }

    /**
     * 64B SMB2 header + the 89B fixed part (its last byte doubles as padding
     * when there are no create contexts), plus each create context's encoded
     * length and 8 bytes of slack per context.
     */
    @Override
    public int suggestedBufferSize() {
        int size = Smb2Header.SIZE + STRUCTURE_SIZE;
        // With no contexts this gives 64 + 89 = 153 bytes.
        for (Smb2CreateContext c : contexts) size += 8 + c.encodedLength();
        return size;
    }

    public Smb2CreateContext context(String asciiName) {
        return Smb2CreateContext.find(contexts, asciiName);
    }

    public boolean wasCreated() {
        return createAction == NtCreate.ACTION_CREATED;
    }

    public boolean isDirectory() {
        return NtCreate.isDirectory(fileAttributes);
    }

    @Override
    public String toString() {
        return "CREATE response[fid=" + (fileId == null ? "none" : Hex.encode(fileId))
                + " action=" + createAction + " size=" + endOfFile
                + " attrs=" + NtCreate.describeAttributes(fileAttributes)
                + (contexts.isEmpty() ? "" : " ctx=" + contexts.size()) + "]";
    }
}
