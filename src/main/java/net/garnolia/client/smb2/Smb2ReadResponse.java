package net.garnolia.client.smb2;

import net.garnolia.client.util.Buf;

/**
 * READ response (MS-SMB2 2.2.20).
 *
 * <p>{@link #decodeBody} records WHERE the payload lies instead of copying it
 * out: {@link #pdu} plus {@link #payloadOffset} for the received buffer,
 * {@link #setData} the offered buffer for an outbound one.  {@code copyInto}
 * copies payload bytes straight into the caller's buffer, and {@link #data()}
 * materialises a copy only for callers that want an owned array (and then
 * caches it).  {@link #pdu()} and {@link #payloadOffset()} expose the region
 * as-is.</p>
 *
 * <p>{@link #dataOffset} is derived at encode: the 16-byte body follows the
 * 64-byte header, so the payload follows directly and offset = 64 + 16.</p>
 */
public final class Smb2ReadResponse extends Smb2Response {

    /**
     * StructureSize 17 counts the 16 fixed body bytes plus one byte of payload, so an empty read
     * still puts one pad byte on the wire.
     */
    public static final int STRUCTURE_SIZE = 17;

    /**
     * Shared zero-length marker: an empty payload points here, and data() may hand out this same
     * instance.
     */
    private static final byte[] EMPTY = new byte[0];

    public int dataOffset;          // recomputed at encode (64-byte header + 16 body)
    public int dataLength;          // payload length
    public long dataRemaining;      // DataRemaining

    /** The PDU array the payload lies in.  EMPTY when there is no payload. */
    private byte[] pdu = EMPTY;

    private int payloadOffset;      // payload's start index within {@link #pdu}

    /** {@link #data()}'s cache - the materialised copy, made at most once. */
    private byte[] cached;

    public Smb2ReadResponse() {
        super(Smb2Command.READ);
    }

    @Override
    public void decodeBody(Buf b) {
        expectStructureSize(b, STRUCTURE_SIZE, "READ response");
        dataOffset = b.readUByte();
        b.skip(1);                  // Reserved
        long len = b.readUInt();
        dataRemaining = b.readUInt();
        b.skip(4);                  // Flags/Reserved2
        // DataLength is an unsigned 32-bit field; any value above Integer.MAX_VALUE would turn
        // negative in the int cast below.
        if (len > Integer.MAX_VALUE)
            throw new Smb2DecodeException("READ response: DataLength " + len + " out of range");
        dataLength = (int) len;
        // keep the payload by REFERENCE, not by copy; the bounds are still
        // checked here, so a bad offset fails at decode time
        cached = null;
        // With a zero DataLength the DataOffset is not checked, and the received array is not
        // referenced.
        if (dataLength == 0) {
            pdu = EMPTY; payloadOffset = 0;
        } else {
            // The sum is done in long so a huge DataLength cannot wrap past the limit. DataOffset
            // is an unsigned byte, so it is never negative.
            if ((long) dataOffset + dataLength > b.limit())
                throw new Smb2DecodeException("READ response: payload at "
                        + dataOffset + "+" + dataLength + " runs past the PDU end "
                        + b.limit());
            // DataOffset is used directly as an index into the backing array, so that array must
            // begin at the SMB2 header. The response keeps a reference to it, so the array must
            // not be reused while the payload is still read.
            pdu = b.array();
            payloadOffset = dataOffset;
        }
    }

    @Override
    public void encodeBody(Buf b) {
        // an unset or undersized payload range is rejected before the first write
        if (dataLength < 0 || (dataLength > 0 && (long) payloadOffset + dataLength > pdu.length))
            throw new IllegalStateException("READ response: payload range " + payloadOffset
                    + "+" + dataLength + " is outside the supplied array");
        b.writeShort(STRUCTURE_SIZE);
        // DataOffset is only known once the fixed part is written, so its position is remembered
        // for patching.
        int offPos = b.position();
        b.writeByte(0);     // DataOffset (patched: 64 header + 16 body = 80)
        b.writeByte(0);
        b.writeInt(dataLength);
        b.writeUInt(dataRemaining);
        b.writeInt(0);      // Flags/Reserved2
        // With the header at position 0 this is 64 + 16 = 80.
        int off = b.position();
        // DataOffset is a one-byte field
        if (off > 255)
            throw new IllegalStateException("READ response: DataOffset " + off
                    + " does not fit the one-byte field");
        // Kept in sync so toString reports the offset actually encoded.
        dataOffset = off;
        b.writeByteAt(offPos, dataOffset);
        // The pad byte fills the one variable byte that StructureSize 17 counts. It matches the
        // Math.max(1, ...) in suggestedBufferSize: 64 + 16 + 1 = 81 for an empty read.
        if (dataLength == 0) b.writeByte(0);
        else b.writeBytes(pdu, payloadOffset, dataLength);
    }

    /**
     * Offer a payload by REFERENCE (outbound, zero-copy): the encoder reads it
     * straight out of {@code src}, so {@code src} must stay unchanged until
     * the message is encoded.
     */
    public void setData(byte[] src, int off, int len) {
        if (src == null || off < 0 || len < 0 || (long) off + len > src.length)
            throw new IllegalArgumentException(
                    "payload range " + off + "+" + len + " is outside the supplied array");
        pdu = src; payloadOffset = off; dataLength = len;
        cached = null;
    }

    /** Whole-array convenience over the reference-offer form. */
    public void setData(byte[] src) { setData(src, 0, src.length); }

    @Override
    public int suggestedBufferSize() {
        // For example, a 4096-byte payload needs 64 + 16 + 4096 = 4176 bytes.
        return Smb2Header.SIZE + 16 + Math.max(1, dataLength);
    }

    /**
     * Copy the payload into {@code dst} at {@code destPos}: one copy, from the
     * received buffer into the caller's destination.
     * @return the payload length copied
     */
    public int copyInto(byte[] dst, int destPos) {
        // If dst lacks dataLength bytes from destPos, System.arraycopy throws and leaves dst
        // unchanged.
        if (dataLength > 0)
            System.arraycopy(pdu, payloadOffset, dst, destPos, dataLength);
        return dataLength;
    }

    /**
     * Copy the payload into {@code dst}, but FAIL if the server shipped more
     * than {@code requested} bytes.  Checked BEFORE any copy, so a rejected
     * response touches nothing.
     */
    public int copyInto(byte[] dst, int destPos, int requested) {
        if (dataLength > requested)
            throw new Smb2DecodeException("READ response: DataLength " + dataLength
                    + " exceeds the " + requested + " bytes requested");
        return copyInto(dst, destPos);
    }

    /**
     * An owned copy of the payload, materialised once and cached - for callers
     * that want a standalone array.
     */
    public byte[] data() {
        // Every later call returns this same array, so a caller that modifies it changes what
        // other callers see.
        if (cached == null) {
            if (dataLength == 0) cached = EMPTY;
            else {
                cached = new byte[dataLength];
                System.arraycopy(pdu, payloadOffset, cached, 0, dataLength);
            }
        }
        return cached;
    }

    /** The PDU array the payload lies in ({@link #payloadOffset} locates it). */
    public byte[] pdu() { return pdu; }

    /** The payload's start index within {@link #pdu}. */
    public int payloadOffset() { return payloadOffset; }

    @Override
    public boolean decodesOnStatus(int status) {
        return status == NtStatus.BUFFER_OVERFLOW;    // still carries a body
    }

    @Override
    public String toString() {
        return "READ response[" + dataLength + " bytes @ " + dataOffset
                + (dataRemaining != 0 ? " remaining=" + dataRemaining : "") + "]";
    }
}
