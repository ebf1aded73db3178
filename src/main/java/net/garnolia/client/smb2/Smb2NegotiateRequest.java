package net.garnolia.client.smb2;

import java.util.ArrayList;
import java.util.List;

import net.garnolia.client.util.Buf;

/**
 * NEGOTIATE Request, MS-SMB2 2.2.3. The first message on a fresh connection; offers the
 * dialect range and negotiation features the client supports. The variable tail is a
 * list of {@link Smb2Dialect} revisions and, for SMB 3.1.1, {@link Smb2NegotiateContext}
 * records located by {@code NegotiateContextOffset}.
 *
 * <pre>
 *  Offset Size Field
 *  0      2    StructureSize (36)
 *  2      2    DialectCount
 *  4      2    SecurityMode
 *  6      2    Reserved
 *  8      4    Capabilities
 * 12      16   ClientGuid
 * 28      4    NegotiateContextOffset
 * 32      2    NegotiateContextCount
 * 34      2    Reserved2
 * 36      *    Dialects&lt;1..*&gt;
 * </pre>
 *
 * @see Smb2NegotiateResponse
 */
public final class Smb2NegotiateRequest extends Smb2Request
{
    /** {@code MS-SMB2} 2.2.3: StructureSize; the body is variable, so this is fixed. */
    public static final int STRUCTURE_SIZE = 36;

    /** {@code MS-SMB2} 2.2.3: SecurityMode (1 = signing enabled). */
    public int securityMode = 1;

    /** {@code MS-SMB2} 2.2.3: Capabilities. */
    public int capabilities;

    /** {@code MS-SMB2} 2.2.3: ClientGuid. */
    public byte[] clientGuid = new byte[16];

    /**
     * {@code MS-SMB2} 2.2.3: ClientStartTime — shares its 8 bytes with the
     * NegotiateContextOffset / NegotiateContextCount / Reserved2 union; it is written
     * when there are no negotiate contexts and read when SMB 3.1.1 is not offered.
     */
    public long clientStartTime;

    /** {@code MS-SMB2} 2.2.3: Dialects. */
    public int[] dialects = {};

    /**
     * {@code MS-SMB2} 2.2.3.1: NegotiateContextList. SMB 3.1.1 only; when non-empty it
     * is written as a padded tail after the dialect array.
     */
    public final List<Smb2NegotiateContext> contexts = new ArrayList<>();

    public Smb2NegotiateRequest()
    {
        super(Smb2Command.NEGOTIATE);
    }

    public Smb2NegotiateRequest(int[] dialects, int securityMode, int capabilities, byte[] clientGuid)
    {
        this();
        // Both arrays are copied, so later changes by the caller do not reach the request. Null
        // dialects become empty, which encodeBody rejects.
        this.dialects = dialects == null ? new int[0] : dialects.clone();
        this.securityMode = securityMode;
        this.capabilities = capabilities;

        // A null clientGuid keeps the default 16-byte array.
        if (clientGuid != null)
            this.clientGuid = clientGuid.clone();
    }

    /**
     * Every concrete SMB dialect ({@code Smb2Dialect} minus the wildcard) whose value
     * lies between {@code min} and {@code max} inclusive, in declaration order.
     *
     * @throws IllegalArgumentException if {@code min} exceeds {@code max} or no dialect
     *                                  falls in the range
     */
    public static int[] dialectRange(Smb2Dialect min, Smb2Dialect max)
    {
        if (min.value() > max.value())
            throw new IllegalArgumentException("minimum dialect " + min + " exceeds maximum " + max);
        // The array is sized for every constant, then trimmed to the n that matched.
        int[] tmp = new int[Smb2Dialect.values().length];
        int n = 0;
        // The wildcard is skipped even when its value falls inside the range.
        for (Smb2Dialect d : Smb2Dialect.values())
            if (d != Smb2Dialect.SMB_2_WILDCARD && d.value() >= min.value() && d.value() <= max.value())
                tmp[n++] = d.value();
        if (n == 0)
            throw new IllegalArgumentException("no dialects between " + min + " and " + max);
        int[] out = new int[n];
        System.arraycopy(tmp, 0, out, 0, n);
        return out;
    }

    /** True when the client offers {@code revision} (a {@link Smb2Dialect} value). */
    public boolean offersDialect(int revision)
    {
        for (int d : dialects)
            if (d == revision)
                return true;
        return false;
    }

    /** True when this request carries negotiate contexts (SMB 3.1.1). */
    public boolean hasContexts()
    {
        return !contexts.isEmpty();
    }

    @Override
    public void encodeBody(Buf b)
    {
        if (dialects.length == 0)
            throw new IllegalStateException("NEGOTIATE must offer at least one dialect");
        if (clientGuid == null || clientGuid.length != 16)
            throw new IllegalStateException("ClientGuid must be exactly 16 bytes, was "
                + (clientGuid == null ? "null" : String.valueOf(clientGuid.length)));

        b.writeShort(STRUCTURE_SIZE);
        b.writeShort(dialects.length);
        b.writeShort(securityMode);
        b.writeShort(0); // Reserved
        b.writeInt(capabilities);
        b.writeBytes(clientGuid, 0, 16);

        boolean hasContexts = hasContexts();
        // This position is remembered so NegotiateContextOffset can be patched once the dialects
        // fix where the list starts.
        int contextOffsetPosition = b.position();
        if (hasContexts)
        {
            // NegotiateContextOffset + NegotiateContextCount + Reserved2, patched after the dialects
            b.writeInt(0);
            b.writeShort(contexts.size());
            b.writeShort(0);
        }
        else
            b.writeLong(clientStartTime); // ClientStartTime — the pre-3.1.1 union overlap

        for (int d : dialects)
            b.writeShort(d);

        if (hasContexts)
        {
            // the list starts 8-byte aligned after the dialects
            b.align(Smb2NegotiateContext.ALIGNMENT);
            // The offset is b's position, counted from b's start. Example: with a 64-byte header,
            // the dialects begin at 100, five dialects end at 110, alignment pads to 112, and 112
            // is written.
            b.writeIntAt(contextOffsetPosition, b.position());
            // The list starts aligned, as encodeList requires.
            Smb2NegotiateContext.encodeList(b, contexts);
        }
    }

    @Override
    public void decodeBody(Buf b)
    {
        // Fixed part = StructureSize .. the union word; see encodeBody.
        if (b.remaining() < STRUCTURE_SIZE)
            throw new Smb2DecodeException("NEGOTIATE request is " + b.remaining()
                + " bytes, shorter than its 36-byte fixed part");

        expectStructureSize(b, STRUCTURE_SIZE, "NEGOTIATE request");

        int dialectCount = b.readUShort();
        this.securityMode = b.readUShort();
        b.skip(2); // Reserved
        this.capabilities = b.readInt();
        this.clientGuid = b.readRaw16();

        // The 8-byte union cannot be interpreted until the dialects are known, so its position is
        // kept and it is read back by absolute position.
        int unionAt = b.position();
        b.skip(8); // NegotiateContextOffset+Count+Reserved2 OR ClientStartTime, read back below
                   // once the offered dialects are known

        if (dialectCount < 1)
            throw new Smb2DecodeException("NEGOTIATE request offers no dialects");
        // This is checked in long before allocating, so a bogus count cannot size the array.
        if ((long) dialectCount * 2 > b.remaining())
            throw new Smb2DecodeException("NEGOTIATE request claims " + dialectCount
                + " dialects but only " + b.remaining() + " bytes remain");
        this.dialects = new int[dialectCount];
        for (int i = 0; i < dialectCount; i++)
            this.dialects[i] = b.readUShort();

        // Reset first so a reused object keeps nothing from an earlier decode.
        contexts.clear();
        clientStartTime = 0;
        // The union holds negotiate contexts when SMB 3.1.1 is offered.
        if (offersDialect(Smb2Dialect.SMB_3_1_1.value()))
        {
            // This is read unsigned, so an offset of 2^31 or more fails the limit check instead of
            // going negative, and the int cast below then fits.
            long contextOffset = b.readUIntAt(unionAt);
            int contextCount = b.readUShortAt(unionAt + 4);
            // With no contexts, the offset is neither checked nor used.
            if (contextCount > 0)
            {
                // the list must lie after the 64-byte header and inside the PDU
                if (contextOffset < Smb2Header.SIZE || contextOffset > b.limit())
                    throw new Smb2DecodeException("NEGOTIATE request NegotiateContextOffset "
                        + contextOffset + " lies outside the " + b.limit() + "-byte PDU");
                // This is an absolute seek; decodeList pads relative to b's start, matching
                // encodeBody.
                b.position((int) contextOffset);
                contexts.addAll(Smb2NegotiateContext.decodeList(b, contextCount));
            }
            // For 3.1.1 the union held contexts, so clientStartTime stays 0.
            return;
        }

        // Without 3.1.1, the same 8 bytes are ClientStartTime. The choice rests on the dialect
        // list alone, not on anything in the union, and b stays just past the dialects.
        clientStartTime = b.readLongAt(unionAt);
    }

    @Override
    public Smb2Response createResponse()
    {
        return new Smb2NegotiateResponse();
    }
}
