package net.garnolia.client.smb2;

import net.garnolia.client.util.Buf;

/**
 * QUERY_INFO request: fetches file, filesystem, security or quota information about an opened file.
 * InfoType selects the category (1 for file info) and FileInfoClass the specific record. The reply
 * carries the raw record in its buffer.
 */
public final class Smb2QueryInfoRequest extends Smb2Request {

    public static final int STRUCTURE_SIZE = 41;
    private static final int FIXED_SIZE = 40;
    private static final byte[] EMPTY = new byte[0];

    public int infoType = 1; // 1 selects file information
    public int fileInfoClass;
    public int outputBufferLength = 0x10000; // Max bytes of response buffer -- also drives the credit charge
    public int additionalInformation; // Used by security queries
    public int flags;
    /** 16-byte FileId of the opened file. */
    public byte[] fileId;
    /** Optional input buffer (rarely used for file info). */
    public byte[] input = EMPTY;

    public Smb2QueryInfoRequest() {
        super(Smb2Command.QUERY_INFO);
    }

    public Smb2QueryInfoRequest(byte[] fileId, int infoType, int fileInfoClass, int outputBufferLength) {
        this();
        this.fileId = fileId;
        this.infoType = infoType;
        this.fileInfoClass = fileInfoClass;
        this.outputBufferLength = outputBufferLength;
    }

    @Override
    public void encodeBody(Buf b) {
        if (fileId == null || fileId.length != 16) {
            throw new IllegalStateException("QUERY_INFO: FileId must be 16 bytes");
        }
        // A null input is sent as empty.
        byte[] in = input == null ? EMPTY : input;
        b.writeShort(STRUCTURE_SIZE); // StructureSize 41
        b.writeByte(infoType); // InfoType
        b.writeByte(fileInfoClass); // FileInfoClass
        b.writeInt(outputBufferLength); // OutputBufferLength

        // InputBufferOffset is patched only when there is input; with no input it stays 0.
        int inputOffsetPos = b.position();
        b.writeShort(0); // InputBufferOffset -- patched below
        b.writeShort(0); // Reserved
        b.writeInt(in.length); // InputBufferLength
        b.writeInt(additionalInformation); // AdditionalInformation
        b.writeInt(flags); // Flags
        b.writeBytes(fileId, 0, 16); // FileId

        if (in.length == 0) {
            // No input buffer: one pad byte so Buffer[1] occupies the structure size.
            b.writeByte(0);
        } else {
            // The input follows the 40-byte fixed part, at 64 + 40 = 104 with the header at 0.
            b.writeShortAt(inputOffsetPos, b.position());
            b.writeBytes(in);
        }
    }

    @Override
    public void decodeBody(Buf b) {
        expectStructureSize(b, STRUCTURE_SIZE, "QUERY_INFO request");
        infoType = b.readUByte();
        fileInfoClass = b.readUByte();
        outputBufferLength = b.readInt();
        int inputOffset = b.readUShort();
        b.skip(2); // Reserved
        // InputBufferLength is unsigned, and summing it with the offset gives a long, so the check
        // cannot wrap.
        long inputLength = b.readUInt();
        additionalInformation = b.readInt();
        flags = b.readInt();
        fileId = b.readRaw16();
        // Empty input returns before the offset check, so its offset is never validated.
        if (inputLength == 0) {
            input = EMPTY;
            return;
        }
        if (inputOffset < Smb2Header.SIZE || inputOffset + inputLength > b.limit()) {
            throw new Smb2DecodeException("QUERY_INFO request: input buffer at " + inputOffset + " length " + inputLength
                    + " runs past the " + b.limit() + "-byte PDU");
        }
        b.position(inputOffset);
        // The cast is exact because the check bounds the length by the PDU limit.
        input = b.readBytes((int) inputLength);
    }

    @Override
    public Smb2Response createResponse() {
        return new Smb2QueryInfoResponse();
    }

    /** Credits scale with the larger of the reply cap and the request's own input payload. */
    @Override
    public int creditCharge() {
        // Example: an OutputBufferLength of 0x10000 with 100 input bytes is charged for 65536
        // bytes. The mask reads OutputBufferLength as unsigned.
        long payload = Math.max(outputBufferLength & 0xFFFFFFFFL, input == null ? 0 : input.length);
        return creditsFor(payload);
    }

    @Override
    public int suggestedBufferSize() {
        int in = input == null ? 0 : input.length;
        // The header and fixed part plus the input, or the single pad byte when there is none.
        return Smb2Header.SIZE + FIXED_SIZE + Math.max(1, in);
    }

    @Override
    public String toString() {
        return "QUERY_INFO[type=" + infoType + " class=" + fileInfoClass + " out=" + outputBufferLength + "]";
    }
}
