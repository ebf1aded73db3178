package net.garnolia.client.auth.ntlm;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.garnolia.client.smb2.Smb2DecodeException;
import net.garnolia.client.util.Buf;
import net.garnolia.client.util.Hex;

/**
 * One entry in the AvPair list carried by the NTLM CHALLENGE TargetInfo field (MS-NLMP 2.2.2.1).
 * A TargetInfo field is a packed sequence of AV_PAIR structures, each an AvId (uint16), an AvLen
 * (uint16) and AvLen bytes of value, terminated by an MsvAvEOL pair whose length is zero.
 */
public final class NtlmAvPair {

    // AvId values (MS-NLMP 2.2.2.1).
    public static final int MSV_AV_EOL = 0x0000;
    public static final int MSV_AV_NB_COMPUTER_NAME = 0x0001;
    public static final int MSV_AV_NB_DOMAIN_NAME = 0x0002;
    public static final int MSV_AV_DNS_COMPUTER_NAME = 0x0003;
    public static final int MSV_AV_DNS_DOMAIN_NAME = 0x0004;
    public static final int MSV_AV_DNS_TREE_NAME = 0x0005;
    public static final int MSV_AV_FLAGS = 0x0006;
    public static final int MSV_AV_TIMESTAMP = 0x0007;
    public static final int MSV_AV_SINGLE_HOST = 0x0008;
    public static final int MSV_AV_TARGET_NAME = 0x0009;
    public static final int MSV_AV_CHANNEL_BINDINGS = 0x000A;

    // AvId 0x0006 flag bits (MS-NLMP 2.2.2.1).
    public static final int MSV_AV_FLAG_CONSTRAINED = 0x00000001;
    public static final int MSV_AV_FLAG_MIC_PRESENT = 0x00000002;
    /** Untrusted Target SPN. */
    public static final int MSV_AV_FLAG_UNTRUSTED_SPN = 0x00000004;

    /** AvId - one of the MSV_AV_* constants. */
    public final int id;
    /** Raw AvValue bytes. */
    public final byte[] value;

    public NtlmAvPair(int id, byte[] value) {
        if (id < 0 || id > 0xFFFF) {
            throw new IllegalArgumentException("AvId out of range: " + id);
        }
        // The value is copied, and its length must fit the uint16 AvLen.
        byte[] v = value == null ? new byte[0] : value.clone();
        if (v.length > 0xFFFF) {
            throw new IllegalArgumentException("AvLen out of range: " + v.length);
        }
        this.id = id;
        this.value = v;
    }

    /** Build an AV pair carrying a UTF-16LE string (the form used for all the name AV pairs). */
    public static NtlmAvPair ofString(int id, String s) {
        // A null string gives an empty value. "AB" gives 4 bytes.
        return new NtlmAvPair(id, s == null ? new byte[0] : s.getBytes(StandardCharsets.UTF_16LE));
    }

    /** Build an MsvAvFlags pair. */
    public static NtlmAvPair ofFlags(int flags) {
        // The flags are stored as a 4-byte little-endian value, which asInt() reads back.
        return new NtlmAvPair(MSV_AV_FLAGS, new Buf(4).writeInt(flags).toBytes());
    }

    /** Build an MsvAvTimestamp pair from a Windows FILETIME. */
    public static NtlmAvPair ofTimestamp(long fileTime) {
        return new NtlmAvPair(MSV_AV_TIMESTAMP, new Buf(8).writeLong(fileTime).toBytes());
    }

    /** Interpret {@link #value} as a UTF-16LE string. */
    public String asString() {
        return new String(value, StandardCharsets.UTF_16LE);
    }

    /** Interpret {@link #value} as a little-endian uint32, or 0 if it is not 4 bytes. */
    public int asInt() {
        // A value of the wrong size reads as 0, the same as no flags set.
        return value.length == 4 ? new Buf(value).readInt() : 0;
    }

    /** Interpret {@link #value} as a little-endian uint64 (FILETIME), or 0 if it is not 8 bytes. */
    public long asLong() {
        return value.length == 8 ? new Buf(value).readLong() : 0L;
    }

    /** Size of this pair once encoded: AvId + AvLen + value. */
    public int encodedSize() {
        // For example, a "AB" string pair encodes to 4 + 4 = 8 bytes.
        return 4 + value.length;
    }

    // ---------------------------------------------------------------------------------------------
    // Parsing
    // ---------------------------------------------------------------------------------------------

    /**
     * Decode a TargetInfo buffer into an ordered list of AV pairs, stopping at (and excluding) the
     * terminating MsvAvEOL pair.
     */
    public static List<NtlmAvPair> decode(byte[] buffer) {
        List<NtlmAvPair> out = new ArrayList<NtlmAvPair>();
        // A null or empty buffer is not an error and yields an empty list.
        if (buffer == null || buffer.length == 0) {
            return out;
        }
        Buf b = new Buf(buffer);
        // Trailing bytes fewer than 4 are ignored, and a buffer without MsvAvEOL still decodes.
        // Anything after MsvAvEOL is never read.
        while (b.remaining() >= 4) {
            int id = b.readUShort();
            int len = b.readUShort();
            if (id == MSV_AV_EOL) {
                if (len != 0) {
                    throw new Smb2DecodeException("MsvAvEOL must have length 0, found " + len);
                }
                break;
            }
            // The claimed length must fit in what remains, otherwise readBytes would run past the
            // buffer.
            if (len > b.remaining()) {
                throw new Smb2DecodeException(
                        "AV pair 0x" + Integer.toHexString(id) + " claims " + len
                                + " bytes but only " + b.remaining() + " remain");
            }
            out.add(new NtlmAvPair(id, b.readBytes(len)));
        }
        return out;
    }

    /**
     * Encode an ordered list of AV pairs, appending the terminating MsvAvEOL pair. Any MsvAvEOL
     * already present in the list is ignored (the terminator is always written exactly once).
     */
    public static byte[] encode(List<NtlmAvPair> pairs) {
        Buf b = new Buf(64);
        if (pairs != null) {
            for (NtlmAvPair p : pairs) {
                // Null entries are skipped as well as MsvAvEOL.
                if (p == null || p.id == MSV_AV_EOL) {
                    continue;
                }
                b.writeShort(p.id);
                b.writeShort(p.value.length);
                b.writeBytes(p.value);
            }
        }
        // An empty or null list encodes to the 4-byte terminator alone.
        b.writeShort(MSV_AV_EOL);
        b.writeShort(0);
        return b.toBytes();
    }

    // ---------------------------------------------------------------------------------------------
    // Lookup and mutation
    // ---------------------------------------------------------------------------------------------

    /** Return the first pair with the given AvId, or null. */
    public static NtlmAvPair find(List<NtlmAvPair> pairs, int id) {
        if (pairs == null) {
            return null;
        }
        for (NtlmAvPair p : pairs) {
            if (p != null && p.id == id) {
                return p;
            }
        }
        return null;
    }

    /** Return the string value of the first pair with the given AvId, or null if absent. */
    public static String string(List<NtlmAvPair> pairs, int id) {
        NtlmAvPair p = find(pairs, id);
        return p == null ? null : p.asString();
    }

    /** Replace an existing pair with the same AvId, or append the pair if none exists. */
    public static void put(List<NtlmAvPair> pairs, NtlmAvPair pair) {
        // Only the first matching pair is replaced, and later duplicates stay. A null pairs list
        // or pair is not accepted here.
        for (int i = 0; i < pairs.size(); i++) {
            NtlmAvPair existing = pairs.get(i);
            if (existing != null && existing.id == pair.id) {
                pairs.set(i, pair);
                return;
            }
        }
        pairs.add(pair);
    }

    // ---------------------------------------------------------------------------------------------
    // Presentation
    // ---------------------------------------------------------------------------------------------

    public static String name(int id) {
        switch (id) {
            case MSV_AV_EOL:
                return "MsvAvEOL";
            case MSV_AV_NB_COMPUTER_NAME:
                return "MsvAvNbComputerName";
            case MSV_AV_NB_DOMAIN_NAME:
                return "MsvAvNbDomainName";
            case MSV_AV_DNS_COMPUTER_NAME:
                return "MsvAvDnsComputerName";
            case MSV_AV_DNS_DOMAIN_NAME:
                return "MsvAvDnsDomainName";
            case MSV_AV_DNS_TREE_NAME:
                return "MsvAvDnsTreeName";
            case MSV_AV_FLAGS:
                return "MsvAvFlags";
            case MSV_AV_TIMESTAMP:
                return "MsvAvTimestamp";
            case MSV_AV_SINGLE_HOST:
                return "MsvAvSingleHost";
            case MSV_AV_TARGET_NAME:
                return "MsvAvTargetName";
            case MSV_AV_CHANNEL_BINDINGS:
                return "MsvAvChannelBindings";
            default:
                return "MsvAv(0x" + Integer.toHexString(id) + ")";
        }
    }

    /** True if this pair's value should be rendered as a UTF-16LE string in diagnostics. */
    private boolean isTextual() {
        // AvIds 1 to 5 and 9 hold names, so they are shown as text. Every other id is shown as
        // hex, except flags.
        return (id >= MSV_AV_NB_COMPUTER_NAME && id <= MSV_AV_DNS_TREE_NAME)
                || id == MSV_AV_TARGET_NAME;
    }

    @Override
    public String toString() {
        String rendered;
        if (isTextual()) {
            rendered = asString();
        } else if (id == MSV_AV_FLAGS) {
            rendered = String.format("0x%08x", asInt());
        } else {
            rendered = Hex.encode(value);
        }
        return name(id) + "=" + rendered;
    }
}
