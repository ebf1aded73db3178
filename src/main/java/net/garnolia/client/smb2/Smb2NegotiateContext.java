package net.garnolia.client.smb2;

import java.util.ArrayList;
import java.util.List;

import net.garnolia.client.util.Buf;
import net.garnolia.client.util.Hex;

/**
 * One SMB 3.1.1 {@code NEGOTIATE_CONTEXT} element, MS-SMB2 2.2.3.1. Contexts ride at the
 * tail of the NEGOTIATE request and response; each is an 8-byte header followed by its
 * data, contexts after the first being 8-byte aligned, the context <em>count</em> and
 * <em>list offset</em> living in the fixed-size part of the body (see
 * {@link Smb2NegotiateRequest#encodeBody}).
 *
 * <pre>
 *  Offset Size Field
 *  0      2    ContextType
 *  2      2    DataLength
 *  4      4    Reserved (0)
 *  8      *    Data
 *  then pad to the next 8-byte boundary, except the last context
 * </pre>
 *
 * <p>Data layouts handled here: {@code SMB2_PREAUTH_INTEGRITY_CAPABILITIES} (the first
 * {@code HashAlgorithmId}), {@code SMB2_ENCRYPTION_CAPABILITIES} (the first
 * {@code CipherId}) and {@code SMB2_TRANSPORT_CAPABILITIES} (the flags word).
 *
 * @see Smb2NegotiateRequest
 * @see Smb2NegotiateResponse
 */
public final class Smb2NegotiateContext
{
    /** Fixed header size preceding each context's data = {@value}. */
    public static final int HEADER_SIZE = 8;

    /** Contexts are 8-byte aligned = {@value}. */
    public static final int ALIGNMENT = 8;

    public static final int DEFAULT_SALT_LENGTH = 32;

    /** {@code MS-SMB2} 2.2.3.1: ContextType. */
    public int type;

    /** {@code MS-SMB2} 2.2.3.1: Data (DataLength = {@code data.length}). */
    public byte[] data;

    public Smb2NegotiateContext(int type, byte[] data)
    {
        this.type = type;
        // Null data becomes an empty array, so size(), encodeList and toString need no null
        // checks.
        this.data = data == null ? new byte[0] : data;
    }

    // ========================================================================
    // Well-known context builders
    // ========================================================================

    /** {@code SMB2_PREAUTH_INTEGRITY_CAPABILITIES} carrying {@code salt} and SHA-512. */
    public static Smb2NegotiateContext preauthIntegrity(byte[] salt)
    {
        byte[] s = salt == null ? new byte[0] : salt;
        // The block is 6 fixed bytes plus the salt. Example: a 32-byte salt gives a 38-byte data
        // block and a 46-byte context.
        Buf b = new Buf(2 + 2 + 2 + s.length);
        b.writeShort(1); // HashAlgorithmCount
        b.writeShort(s.length); // SaltLength
        b.writeShort(1); // HashAlgorithms[0]: SHA-512
        b.writeBytes(s);
        return new Smb2NegotiateContext(1, b.toBytes()); // PREAUTH_INTEGRITY_CAPABILITIES
    }

    /** {@code SMB2_ENCRYPTION_CAPABILITIES} offering the given cipher ids. */
    public static Smb2NegotiateContext encryption(int[] cipherIds)
    {
        int[] ids = cipherIds == null ? new int[0] : cipherIds;
        // The block is 2 bytes of count plus 2 per id. Example: two ids give 6 bytes.
        Buf b = new Buf(2 + 2 * ids.length);
        b.writeShort(ids.length); // CipherCount
        for (int id : ids)
            b.writeShort(id);
        return new Smb2NegotiateContext(2, b.toBytes()); // ENCRYPTION_CAPABILITIES
    }

    /**
     * {@code SMB2_TRANSPORT_CAPABILITIES} carrying the given transport flags,
     * {@code MS-SMB2} 2.2.3.1.3.
     */
    public static Smb2NegotiateContext transportCapabilities(int flags)
    {
        Buf b = new Buf(4);
        b.writeInt(flags); // Capabilities
        return new Smb2NegotiateContext(6, b.toBytes()); // TRANSPORT_CAPABILITIES
    }

    /** The transport-flags word of a parsed {@code SMB2_TRANSPORT_CAPABILITIES} data block. */
    public static int transportFlags(byte[] data)
    {
        // Short or null data yields 0, the same result as a block with no flags set.
        if (data == null || data.length < 4)
            return 0;
        return new Buf(data).readInt();
    }

    // ========================================================================
    // Pure codecs
    // ========================================================================

    /**
     * The first {@code HashAlgorithmId} of a parsed
     * {@code SMB2_PREAUTH_INTEGRITY_CAPABILITIES} data block.
     *
     * @return the algorithm id, or 0 if the block is too short to hold one
     */
    public static int parseHashAlgorithm(byte[] data)
    {
        // This needs the count, SaltLength and one id, 6 bytes in all. The first id comes before
        // the salt, so SaltLength is skipped rather than used.
        if (data == null || data.length < 2 + 2 + 2)
            return 0;
        Buf b = new Buf(data);
        int count = b.readUShort();
        b.readUShort(); // SaltLength
        // A zero count returns 0 even if bytes follow.
        return count < 1 ? 0 : b.readUShort();
    }

    /**
     * The first {@code CipherId} of a parsed {@code SMB2_ENCRYPTION_CAPABILITIES} data
     * block.
     *
     * @return the cipher id, or 0 if the block is too short to hold one
     */
    public static int parseCipherId(byte[] data)
    {
        // This needs CipherCount plus one id, 4 bytes in all.
        if (data == null || data.length < 2 + 2)
            return 0;
        Buf b = new Buf(data);
        int count = b.readUShort();
        return count < 1 ? 0 : b.readUShort();
    }

    /**
     * Appends {@code contexts} to {@code b}, 8-byte aligned per MS-SMB2 2.2.3.1. The
     * list must start at an 8-byte-aligned position so the inter-context padding
     * computed from the local position is correct.
     */
    public static void encodeList(Buf b, List<Smb2NegotiateContext> contexts)
    {
        for (int i = 0; i < contexts.size(); i++)
        {
            // Padding goes before every context but the first, so the list never ends in padding.
            // Example: from an aligned start, a 46-byte first context is followed by 2 pad bytes
            // and the next context starts at 48.
            if (i > 0)
                b.align(ALIGNMENT);
            Smb2NegotiateContext c = contexts.get(i);
            b.writeShort(c.type);
            b.writeShort(c.data.length);
            b.writeInt(0); // Reserved
            b.writeBytes(c.data);
        }
    }

    /**
     * Decodes {@code count} contexts from {@code b}, honouring the 8-byte inter-context
     * alignment.
     *
     * @param count the {@code NegotiateContextCount} read from the fixed-size region
     */
    public static List<Smb2NegotiateContext> decodeList(Buf b, int count)
    {
        // Math.max keeps a negative count from breaking the capacity; the loop then adds nothing.
        List<Smb2NegotiateContext> out = new ArrayList<>(Math.max(0, count));
        for (int i = 0; i < count; i++)
        {
            if (i > 0)
            {
                // The pad is computed from b's absolute position, the same reference encodeList
                // aligns to. Example: position 46 gives 2, and position 48 gives 0.
                int pad = (ALIGNMENT - (b.position() % ALIGNMENT)) % ALIGNMENT;
                // Every read is bounds-checked first, so a truncated list fails with
                // Smb2DecodeException instead of reading past the PDU.
                if (pad > b.remaining())
                    throw new Smb2DecodeException("negotiate context list truncated in padding before entry " + i + " of " + count);
                b.skip(pad);
            }
            if (b.remaining() < HEADER_SIZE)
                throw new Smb2DecodeException("negotiate context " + i + " of " + count + " is truncated: only "
                    + b.remaining() + " bytes remain");
            int type = b.readUShort();
            int dataLength = b.readUShort();
            b.skip(4); // Reserved
            // DataLength is 16-bit, so at most 65535 bytes are copied per context.
            if (dataLength > b.remaining())
                throw new Smb2DecodeException("negotiate context " + typeName(type) + " claims " + dataLength
                    + " bytes but only " + b.remaining() + " remain");
            out.add(new Smb2NegotiateContext(type, b.readBytes(dataLength)));
        }
        return out;
    }

    /** Wire size of this context alone = {@code HEADER_SIZE + data.length}. */
    public int size()
    {
        // This excludes any padding that encodeList puts before the next context.
        return HEADER_SIZE + data.length;
    }

    /** The offered hash algorithm, or 0 if the data is too short to hold one. */
    public int hashAlgorithm()
    {
        return parseHashAlgorithm(data);
    }

    /** The offered (or chosen) cipher, or 0 if the data is too short to hold one. */
    public int cipherId()
    {
        return parseCipherId(data);
    }

    public static String typeName(int type)
    {
        switch (type)
        {
            case 1:
                return "PREAUTH_INTEGRITY_CAPABILITIES";
            case 2:
                return "ENCRYPTION_CAPABILITIES";
            case 3:
                return "COMPRESSION_CAPABILITIES";
            case 6:
                return "TRANSPORT_CAPABILITIES";
            case 8:
                return "SIGNING_CAPABILITIES";
            case 7:
                return "RDMA_TRANSFORM_CAPABILITIES";
            case 5:
                return "NETNAME_NEGOTIATE_CONTEXT_ID";
            default:
                return String.format("CONTEXT(0x%04X)", type);
        }
    }

    @Override
    public String toString()
    {
        return typeName(type) + "[" + data.length + " bytes: " + Hex.encode(data) + "]";
    }
}
