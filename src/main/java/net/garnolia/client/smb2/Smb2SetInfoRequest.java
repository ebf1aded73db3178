package net.garnolia.client.smb2;

import net.garnolia.client.util.Buf;

/**
 * SET_INFO request (MS-SMB2 2.2.39). Carries the set-file-info used to rename, mark-for-delete,
 * and set times/attributes/size on an open handle.
 *
 * <p>Variable layout: a fixed 32-byte structure (StructureSize = 33) followed by the
 * {@code BufferOffset}-anchored info buffer, which sits directly after the fixed part, so it
 * needs no body padding. The fixed part spans StructureSize - 1 = 32 bytes.
 */
public final class Smb2SetInfoRequest extends Smb2Request {

    public static final int STRUCTURE_SIZE = 33;
    private static final int FIXED_SIZE = STRUCTURE_SIZE - 1;   // the part before the buffer

    /** InfoType. */
    public int infoType = 0x01;                     // SMB2_0_INFO_FILE

    /** FileInfoClass ({@code SMB2_FILE_*_INFORMATION}). */
    public int fileInfoClass;

    /** AdditionalInformation. */
    public int additionalInformation;

    /** The handle's file id, echoed from the opening CREATE. */
    public byte[] fileId;

    /** The encoded SET info record (e.g. a RenameInformation blob). */
    public byte[] buffer = EMPTY;

    public Smb2SetInfoRequest() {
        super(Smb2Command.SET_INFO);
    }

    public Smb2SetInfoRequest(byte[] fileId, int infoType, int fileInfoClass, byte[] buffer) {
        this();
        this.fileId = fileId;
        this.infoType = infoType;
        this.fileInfoClass = fileInfoClass;
        // Stored as given; a null buffer later encodes with length 0.
        this.buffer = buffer;
    }

    @Override
    public void encodeBody(Buf b) {
        // Checked before the first write, so a bad FileId leaves the buffer untouched.
        if (fileId == null || fileId.length != 16)
            throw new IllegalStateException("SET_INFO: FileId must be 16 bytes");
        // A null buffer is encoded as length 0.
        int bufLen = buffer == null ? 0 : buffer.length;
        b.writeShort(STRUCTURE_SIZE);
        b.writeByte(infoType);
        b.writeByte(fileInfoClass);
        b.writeInt(bufLen);                 // BufferLength
        int offPos = b.position();
        b.writeShort(0);                    // BufferOffset (patched = Header.SIZE + FIXED_SIZE)
        b.writeShort(0);                    // Reserved
        b.writeInt(additionalInformation);  // AdditionalInformation
        b.writeBytes(fileId, 0, 16);        // FileId (the fixed part's final 16 bytes)
        // the info buffer follows the fixed part directly = 64 + 32 = 96, already 8-aligned
        b.writeShortAt(offPos, b.position());
        // StructureSize 33 counts one byte past the 32 fixed bytes, so an empty buffer still
        // writes one pad byte. decodeBody does not read that byte back.
        if (bufLen == 0) b.writeByte(0);    // pad for a zero-length buffer
        else b.writeBytes(buffer, 0, bufLen);
    }

    @Override
    public void decodeBody(Buf b) {
        expectStructureSize(b, STRUCTURE_SIZE, "SET_INFO request");
        infoType = b.readUByte();
        fileInfoClass = b.readUByte();
        // BufferLength is unsigned 32-bit, so it is kept in a long.
        long bufLen = b.readUInt();
        int bufOff = b.readUShort();
        b.skip(2);                              // Reserved
        additionalInformation = b.readInt();
        fileId = b.readRaw16();                 // FileId = the fixed part's final 16 bytes
        if (bufLen == 0) { buffer = EMPTY; return; }
        // bufLen is a long, so the sum cannot overflow.
        if (bufOff < Smb2Header.SIZE || bufOff + bufLen > b.limit())
            throw new Smb2DecodeException("SET_INFO request: buffer at " + bufOff + " length "
                    + bufLen + " runs past the " + b.limit() + "-byte PDU");
        b.position(bufOff);
        // The cast is safe because the check above bounds bufLen by the int limit.
        buffer = b.readBytes((int) bufLen);
    }

    /**
     * Static, so it is set at class initialisation, before any instance initialises buffer with
     * it.
     */
    private static final byte[] EMPTY = new byte[0];

    @Override public Smb2Response createResponse() { return new Smb2SetInfoResponse(); }

    /**
     * Credit charge: {@code ceil(len(buffer) / 65536)}, at least 1 - the whole info
     * buffer counts.
     */
    @Override
    public int creditCharge() {
        // For example, a 65536-byte buffer charges 1 credit, 65537 bytes charge 2, and an empty
        // buffer charges 1.
        return creditsFor(buffer == null ? 0 : buffer.length);
    }

    @Override
    public int suggestedBufferSize() {
        // An empty buffer gives 64 + 32 + 1 = 97, which covers the pad byte.
        return Smb2Header.SIZE + FIXED_SIZE + Math.max(1, buffer == null ? 0 : buffer.length);
    }

    @Override public String toString() {
        return "SET_INFO[type=" + infoType + " class=" + fileInfoClass
                + " len=" + (buffer == null ? 0 : buffer.length) + "]";
    }
}
