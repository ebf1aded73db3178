package net.garnolia.client.smb2;

import net.garnolia.client.util.Buf;

/**
 * QUERY_INFO reply: the requested information record as raw bytes. Decoding to a typed structure
 * (e.g. Std Info) is left to the caller; {@link #buffer} carries the bytes.
 */
public final class Smb2QueryInfoResponse extends Smb2Response {

    private static final int STRUCTURE_SIZE = 9;
    private static final byte[] EMPTY = new byte[0];

    public int outputBufferOffset;
    public int outputBufferLength;
    /** The raw information record (zero-length when none was returned). */
    public byte[] buffer = EMPTY;

    public Smb2QueryInfoResponse() {
        super(Smb2Command.QUERY_INFO);
    }

    /* STATUS_BUFFER_OVERFLOW still carries a (truncated) buffer. */
    @Override
    public boolean decodesOnStatus(int status) {
        return status == NtStatus.BUFFER_OVERFLOW;
    }

    /**
     * The length is read unsigned, and offset + length is summed as a long, so a huge value cannot
     * wrap past the check.
     */
    @Override
    public void decodeBody(Buf b) {
        expectStructureSize(b, STRUCTURE_SIZE, "QUERY_INFO response");
        this.outputBufferOffset = b.readUShort();
        long length = b.readUInt();
        // A zero length returns before the offset is checked, so any offset is accepted then.
        if (length == 0) {
            this.outputBufferLength = 0;
            this.buffer = EMPTY;
            return;
        }
        // Untrusted server input: fail with a clean decode error before any copy.
        if (outputBufferOffset < Smb2Header.SIZE || outputBufferOffset + length > b.limit()) {
            throw new Smb2DecodeException("QUERY_INFO response: buffer at " + outputBufferOffset + " length " + length
                    + " runs past the " + b.limit() + "-byte PDU");
        }
        // The cast is exact because the check bounds the length by the PDU limit.
        this.outputBufferLength = (int) length;
        b.position(outputBufferOffset);
        this.buffer = b.readBytes(this.outputBufferLength);
    }

    @Override
    public void encodeBody(Buf b) {
        int length = buffer == null ? 0 : buffer.length;
        b.writeShort(STRUCTURE_SIZE);
        int offsetPos = b.position();
        b.writeShort(0); // OutputBufferOffset -- patched below
        b.writeInt(length); // OutputBufferLength

        // The record follows the 8-byte fixed part, at 64 + 8 = 72 with the header at 0. The
        // offset is set even when the buffer is empty.
        int base = b.position();
        b.writeShortAt(offsetPos, base);
        this.outputBufferOffset = base;
        this.outputBufferLength = length;
        if (length == 0) {
            // Empty output buffer: emit one pad byte so Buffer[1] occupies the structure size.
            b.writeByte(0);
        } else {
            b.writeBytes(buffer, 0, length);
        }
    }

    @Override
    public int suggestedBufferSize() {
        int length = buffer == null ? 0 : buffer.length;
        // The header and the 8-byte fixed part plus the record, or the one pad byte when it is
        // empty.
        return Smb2Header.SIZE + 8 + Math.max(1, length);
    }

    @Override
    public String toString() {
        return "QUERY_INFO response[" + buffer.length + " bytes]";
    }
}
