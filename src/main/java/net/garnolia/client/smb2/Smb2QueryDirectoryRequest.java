package net.garnolia.client.smb2;

import net.garnolia.client.util.Buf;

/**
 * QUERY_DIRECTORY request: enumerates entries in an opened directory. FileInformationClass selects
 * the entry layout (default 37). The search pattern (e.g. {@code "*"}) filters the entries returned.
 */
public final class Smb2QueryDirectoryRequest extends Smb2Request {

    public static final int STRUCTURE_SIZE = 33;
    private static final int FIXED_SIZE = 32;

    public int fileInformationClass = 37;
    public int flags; // Query flags
    public int fileIndex;
    /** 16-byte FileId of the opened directory. */
    public byte[] fileId;
    /** Wildcard search pattern. */
    public String searchPattern = "*";
    /** Max bytes of response buffer the server may use -- also drives the credit charge. */
    public int outputBufferLength = 0x10000;

    public Smb2QueryDirectoryRequest() {
        super(Smb2Command.QUERY_DIRECTORY);
    }

    public Smb2QueryDirectoryRequest(byte[] fileId, int fileInformationClass, String searchPattern, int outputBufferLength) {
        this();
        this.fileId = fileId;
        this.fileInformationClass = fileInformationClass;
        this.searchPattern = searchPattern;
        this.outputBufferLength = outputBufferLength;
    }

    @Override
    public void encodeBody(Buf b) {
        if (fileId == null || fileId.length != 16) {
            throw new IllegalStateException("QUERY_DIRECTORY: FileId must be 16 bytes");
        }
        b.writeShort(STRUCTURE_SIZE); // StructureSize 33
        b.writeByte(fileInformationClass); // FileInformationClass
        b.writeByte(flags); // Flags
        b.writeInt(fileIndex); // FileIndex
        b.writeBytes(fileId, 0, 16); // FileId

        // FileNameOffset and FileNameLength go out as zero and are patched once the encoded byte
        // length of the pattern is known.
        int nameOffsetPos = b.position(); // FileNameOffset
        b.writeShort(0);
        b.writeShort(0); // FileNameLength
        b.writeInt(outputBufferLength); // OutputBufferLength

        int nameStart = b.position();
        b.writeUnicode(searchPattern); // FileName = search pattern
        int nameBytes = b.position() - nameStart;

        // With the header at position 0, the name starts at 64 + 32 = 96. A pattern of "*" gives a
        // FileNameLength of 2.
        b.writeShortAt(nameOffsetPos, nameStart);
        b.writeShortAt(nameOffsetPos + 2, nameBytes);

        if (nameBytes == 0) {
            b.writeByte(0); // pad so Buffer[1] occupies the structure size
        }
    }

    @Override
    public void decodeBody(Buf b) {
        expectStructureSize(b, STRUCTURE_SIZE, "QUERY_DIRECTORY request");
        fileInformationClass = b.readUByte();
        flags = b.readUByte();
        fileIndex = b.readInt();
        fileId = b.readRaw16();
        int nameOffset = b.readUShort();
        int nameLength = b.readUShort();
        outputBufferLength = b.readInt();

        // An empty name needs no range check; its offset may lie outside the PDU.
        if (nameLength == 0) {
            searchPattern = "";
            return;
        }
        // The name is read in two-byte units, so an odd length cannot hold a whole pattern.
        if ((nameLength & 1) != 0) {
            throw new Smb2DecodeException("QUERY_DIRECTORY request: odd FileNameLength " + nameLength);
        }
        // Below 64 the name would overlap the header. Both values are unsigned 16-bit, so the int
        // sum cannot overflow.
        if (nameOffset < Smb2Header.SIZE || nameOffset + nameLength > b.limit()) {
            throw new Smb2DecodeException("QUERY_DIRECTORY request: search pattern at " + nameOffset + " length " + nameLength
                    + " runs past the " + b.limit() + "-byte PDU");
        }
        b.position(nameOffset);
        searchPattern = b.readUnicode(nameLength);
    }

    @Override
    public Smb2Response createResponse() {
        return new Smb2QueryDirectoryResponse();
    }

    @Override
    public int creditCharge() {
        // The mask reads OutputBufferLength as unsigned, so values above Integer.MAX_VALUE are not
        // charged as negative.
        return creditsFor(outputBufferLength & 0xFFFFFFFFL);
    }

    @Override
    public int suggestedBufferSize() {
        // Two bytes per char, and an empty pattern still needs the pad byte, so "*" gives 98.
        int pattern = searchPattern == null ? 0 : searchPattern.length() * 2;
        return Smb2Header.SIZE + FIXED_SIZE + Math.max(1, pattern);
    }

    @Override
    public String toString() {
        return "QUERY_DIRECTORY[class=" + fileInformationClass + " flags=0x" + Integer.toHexString(flags)
                + " pattern=" + searchPattern + " out=" + outputBufferLength + "]";
    }
}
