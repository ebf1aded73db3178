package net.garnolia.client.smb2;

import net.garnolia.client.util.Buf;

/**
 * IOCTL Response, MS-SMB2 2.2.32. Carries the echoed code, the ioctl's output buffer,
 * and optionally an echo of the ioctl input.
 *
 * @see Smb2IoctlRequest
 */
public final class Smb2IoctlResponse extends Smb2Response
{
    /**
     * The fixed fields add up to 48 bytes; 49 is the value the wire carries and decodeBody insists
     * on.
     */
    private static final int STRUCTURE_SIZE = 49;
    private static final byte[] EMPTY = new byte[0];

    /** {@code MS-SMB2} 2.2.32: echoed FSCTL or IOCTL code. */
    public int ctlCode;

    /** {@code MS-SMB2} 2.2.32: FileId (16 bytes RawLE). */
    public byte[] fileId = new byte[16];

    /** {@code MS-SMB2} 2.2.32: InputOffset. */
    public int inputOffset;

    /** {@code MS-SMB2} 2.2.32: OutputOffset. */
    public int outputOffset;

    /** {@code MS-SMB2} 2.2.32: Input. */
    public byte[] input = EMPTY;

    /** {@code MS-SMB2} 2.2.32: Output. */
    public byte[] output = EMPTY;

    /** {@code MS-SMB2} 2.2.32: Flags. */
    public int flags;

    public Smb2IoctlResponse()
    {
        super(Smb2Command.IOCTL);
    }

    @Override
    public boolean decodesOnStatus(int status)
    {
        // This is the only non-success status for which the body is decoded.
        return status == NtStatus.BUFFER_OVERFLOW; // the body is still returned
    }

    @Override
    public void decodeBody(Buf b)
    {
        expectStructureSize(b, STRUCTURE_SIZE, "IOCTL response");
        b.skip(2); // Reserved
        ctlCode = b.readInt();
        fileId = b.readRaw16();
        inputOffset = b.readInt();
        long inputCount = b.readUInt();
        outputOffset = b.readInt();
        long outputCount = b.readUInt();
        flags = b.readInt();
        b.skip(4); // Reserved2
        // extract seeks to each absolute offset, so input and output are read independently of
        // order and of where b stood.
        input = extract(b, inputOffset, inputCount, "input");
        output = extract(b, outputOffset, outputCount, "output");
    }

    @Override
    public void encodeBody(Buf b)
    {
        if (fileId == null || fileId.length != 16)
            throw new IllegalStateException("IOCTL response: FileId must be 16 bytes");

        int inLen = input == null ? 0 : input.length;
        int outLen = output == null ? 0 : output.length;

        b.writeShort(STRUCTURE_SIZE);
        b.writeShort(0);
        b.writeInt(ctlCode);
        b.writeBytes(fileId, 0, 16);

        int inputOffsetAt = b.position();
        b.writeInt(0); // InputOffset, patched
        b.writeInt(inLen); // InputCount
        int outputOffsetAt = b.position();
        b.writeInt(0); // OutputOffset, patched
        b.writeInt(outLen); // OutputCount
        b.writeInt(flags);
        b.writeInt(0); // Reserved2

        // Offsets are recorded even for empty buffers, and they also update the public fields.
        // Output follows input directly. Example: with a 64-byte header and 10 input bytes,
        // InputOffset is 112 and OutputOffset is 122.
        inputOffset = b.position();
        b.writeIntAt(inputOffsetAt, inputOffset);
        if (inLen > 0)
            b.writeBytes(input, 0, inLen);

        outputOffset = b.position();
        b.writeIntAt(outputOffsetAt, outputOffset);
        if (outLen > 0)
            b.writeBytes(output, 0, outLen);

        // When neither buffer wrote a byte, one pad byte brings the body to 48 + 1 = 49 bytes.
        if (inLen == 0 && outLen == 0)
            b.writeByte(0);
    }

    // header plus fixed body plus at least one buffer byte
    @Override
    public int suggestedBufferSize()
    {
        int l = input == null ? 0 : input.length;
        l += output == null ? 0 : output.length;
        // 112 is the 64-byte header plus the 48 fixed body bytes.
        return 112 + Math.max(1, l);
    }

    private static byte[] extract(Buf b, int offset, long count, String what)
    {
        // A zero count returns no data without looking at the offset.
        if (count == 0)
            return EMPTY;
        // the buffer must lie after the 64-byte header and inside the PDU
        if (offset < Smb2Header.SIZE || offset + count > b.limit())
            throw new Smb2DecodeException("IOCTL response: " + what + " buffer at " + offset + " length " + count
                + " runs past the " + b.limit() + "-byte PDU");
        // The offset lies within the PDU at this point. The sum was taken in long, so it cannot
        // wrap, and the int cast below fits.
        b.position(offset);
        return b.readBytes((int) count);
    }

    @Override
    public String toString()
    {
        return "IOCTL response[" + Smb2Ioctl.name(ctlCode) + " out=" + output.length + " bytes]";
    }
}
