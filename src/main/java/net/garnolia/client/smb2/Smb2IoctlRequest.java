package net.garnolia.client.smb2;

import net.garnolia.client.util.Buf;

/**
 * IOCTL Request, MS-SMB2 2.2.31. Sends an FSCTL or IOCTL code, optionally with input
 * data and a cap on how much output to return.
 *
 * <p>In an FSCTL the {@link #ctlCode} selects what operation to perform, {@link #fileId}
 * names the file or directory it is performed against, and {@link #maxOutputResponse}
 * caps how much result the server may return.
 *
 * <pre>
 *  Offset Size Field
 *  0      2    StructureSize (57)
 *  2      2    Reserved
 *  4      4    CtlCode
 *  8      16   FileId
 * 24      4    InputOffset
 * 28      4    InputCount
 * 32      4    MaxInputResponse
 * 36      4    OutputOffset
 * 40      4    OutputCount (0)
 * 44      4    MaxOutputResponse
 * 48      4    Flags
 * 52      4    Reserved2
 * 56      *    Buffer
 * </pre>
 *
 * <h3>{@code FileId}</h3>
 *
 * <p>Some FSCTLs are not sent against a file. This class defaults {@code FileId} to the
 * all-{@code 0xFF} value meaning <em>no file</em>; the constructor replaces it when a
 * {@code fileId} is given.
 */
public final class Smb2IoctlRequest extends Smb2Request
{
    /** {@code MS-SMB2} 2.2.31: StructureSize. */
    public static final int STRUCTURE_SIZE = 57;

    /**
     * Fixed part of the body before the {@code Buffer}: StructureSize..Reserved2
     * (2.2.31) = {@value}.
     */
    private static final int FIXED_SIZE = 56;

    /**
     * A zero-length array has nothing to change, so every request can share this one instance.
     */
    private static final byte[] EMPTY = new byte[0];

    // all 0xFF: no file
    private static final byte[] NO_FILE_ID = new byte[] { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };

    /** {@code MS-SMB2} 2.2.31: FSCTL or IOCTL code. */
    public int ctlCode;

    /** {@code MS-SMB2} 2.2.31: FileId (16 bytes RawLE); {@code 0xFF..FF} means no file. */
    public byte[] fileId = NO_FILE_ID.clone();

    /** {@code MS-SMB2} 2.2.31: Input buffer (may be empty). */
    public byte[] input = EMPTY;

    /** {@code MS-SMB2} 2.2.31: MaxInputResponse. */
    public int maxInputResponse;

    /** {@code MS-SMB2} 2.2.31: MaxOutputResponse. */
    public int maxOutputResponse = 64 * 1024;

    /** {@code MS-SMB2} 2.2.31: Flags (1 = IOCTL_IS_FSCTL). */
    public int flags = Smb2Ioctl.SMB2_0_IOCTL_IS_FSCTL;

    public Smb2IoctlRequest()
    {
        super(Smb2Command.IOCTL);
    }

    /**
     * FSCTL request against {@code fileId} with the given input, output cap and flags.
     *
     * @param ctlCode the {@link Smb2Ioctl} FSCTL code
     * @param fileId the 16-byte {@code FileId}, used by most FSCTLs to name the file;
     *               {@code null} keeps the magic no-file value
     * @param input the input buffer
     * @param maxOutputResponse the maximum number of output bytes the server may return
     * @param isFsctl {@code true} when IOCTL_IS_FSCTL must be set
     */
    public Smb2IoctlRequest(int ctlCode, byte[] fileId, byte[] input, int maxOutputResponse, boolean isFsctl)
    {
        // this() sets the command and the field defaults first. A null fileId or input then keeps
        // the no-file id or the empty input.
        this();
        this.ctlCode = ctlCode;

        // A non-null fileId is kept as given, not copied. Its length is checked only when
        // encoding.
        if (fileId != null)
            this.fileId = fileId;
        if (input != null)
            this.input = input;

        this.maxOutputResponse = maxOutputResponse;
        this.flags = isFsctl ? Smb2Ioctl.SMB2_0_IOCTL_IS_FSCTL : 0;
    }

    @Override
    public void encodeBody(Buf b)
    {
        // The field is public, so its length is checked at encode time. A FileId of any other size
        // would shift every later field.
        if (fileId == null || fileId.length != 16)
            throw new IllegalStateException("IOCTL: FileId must be 16 bytes");

        int inLen = input == null ? 0 : input.length;

        b.writeShort(STRUCTURE_SIZE);
        b.writeShort(0);
        b.writeInt(ctlCode);
        b.writeBytes(fileId, 0, 16);

        // The offsets depend on where the Buffer lands, so placeholders are written now and
        // patched after the fixed part. Positions come from b and count from its start. With the
        // 64-byte header ahead of the body, the Buffer starts at 64 + 56 = 120.
        int inputOffsetAt = b.position();
        b.writeInt(0);                       // InputOffset, patched
        b.writeInt(inLen);                   // InputCount
        b.writeInt(maxInputResponse);        // MaxInputResponse
        int outputOffsetAt = b.position();
        b.writeInt(0);                       // OutputOffset, patched
        b.writeInt(0);                       // OutputCount
        b.writeInt(maxOutputResponse);       // MaxOutputResponse
        b.writeInt(flags);                   // Flags
        b.writeInt(0);                       // Reserved2

        int bufferStart = b.position();
        // OutputOffset points at the Buffer even though OutputCount is 0.
        b.writeIntAt(outputOffsetAt, bufferStart);

        if (inLen == 0)
        {
            // Buffer must somewhat exist, so write a single byte with offset of 0
            b.writeIntAt(inputOffsetAt, 0);
            b.writeByte(0);
        }
        else
        {
            // Input starts the Buffer, so InputOffset equals OutputOffset here.
            b.writeIntAt(inputOffsetAt, bufferStart);
            b.writeBytes(input, 0, inLen);
        }
    }

    @Override
    public void decodeBody(Buf b)
    {
        expectStructureSize(b, STRUCTURE_SIZE, "IOCTL request");
        b.skip(2); // Reserved
        ctlCode = b.readInt();
        fileId = b.readRaw16();
        int inputOffset = b.readInt();
        // This is read unsigned, so a count of 2^31 or more stays positive. After the bounds check
        // below, the cast to int cannot overflow, because the sum is taken in long.
        long inputCount = b.readUInt();
        maxInputResponse = b.readInt();
        b.skip(4); // OutputOffset
        b.skip(4); // OutputCount
        maxOutputResponse = b.readInt();
        flags = b.readInt();
        b.skip(4); // Reserved2

        // A zero count means no input, whatever InputOffset holds; encodeBody writes 0 there.
        if (inputCount == 0)
        {
            input = EMPTY;
            return;
        }
        // the input must lie after the 64-byte header and inside the PDU
        if (inputOffset < Smb2Header.SIZE || inputOffset + inputCount > b.limit())
            throw new Smb2DecodeException("IOCTL request: input buffer at " + inputOffset + " length " + inputCount
                + " runs past the " + b.limit() + "-byte PDU");
        // This is an absolute seek, so b is left just past the input, not at the end of the fixed
        // part.
        b.position(inputOffset);
        input = b.readBytes((int) inputCount);
    }

    @Override
    public Smb2Response createResponse()
    {
        return new Smb2IoctlResponse();
    }

    @Override
    public int creditCharge()
    {
        // The charge follows the larger of what is sent and what may come back, with
        // MaxOutputResponse read as unsigned. Example: 100 input bytes and the default 65536 cap
        // give creditsFor(65536).
        long inputLength = input == null ? 0 : input.length;
        long outputLength = maxOutputResponse & 0xffff_ffffL;
        return creditsFor(Math.max(inputLength, outputLength));
    }

    // header plus fixed body plus at least one buffer byte
    @Override
    public int suggestedBufferSize()
    {
        // The max(1, ...) covers the pad byte written for empty input.
        return Smb2Header.SIZE + FIXED_SIZE + Math.max(1, input == null ? 0 : input.length);
    }

    @Override
    public boolean isDfsOperation()
    {
        return ctlCode == Smb2Ioctl.FSCTL_DFS_GET_REFERRALS
            || ctlCode == Smb2Ioctl.FSCTL_DFS_GET_REFERRALS_EX;
    }

    @Override
    public String toString()
    {
        return "IOCTL[" + Smb2Ioctl.name(ctlCode) + " in=" + (input == null ? 0 : input.length)
            + " maxOut=" + maxOutputResponse + "]";
    }
}
