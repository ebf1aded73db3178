package net.garnolia.client.smb2;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.garnolia.client.util.Buf;
import net.garnolia.client.util.Hex;

/**
 * SMB2 CREATE Context (MS-SMB2 2.2.13.2).
 *
 * The tail of a CREATE Request / Response body carries a list of optional
 * "create contexts", each describing a feature the client wants for this
 * specific open: durable handle, lease, on-disk file id, allocation size,
 * and so on. Each context is a self-describing TLV-style record bundled
 * up by name; the server uses the name to decide which slot to fill in
 * the response.
 *
 * <p><b>Wire layout of one context (8-aligned):</b>
 *
 * <pre>
 *   ULONG  Next                 (offset to the next context, 0 = last)
 *   USHORT NameOffset           (offset of Name, from the start of THIS context)
 *   USHORT NameLength           (length of Name in bytes; ASCII binary)
 *   USHORT Reserved             (MUST be 0)
 *   USHORT DataOffset           (offset of Data, from the start of THIS context)
 *   ULONG  DataLength           (length of Data in bytes; 0 allowed)
 *
 *   BYTE   Name[NameLength]
 *   &lt;align 8&gt;
 *   BYTE   Data[DataLength]
 *   &lt;align 8&gt;
 * </pre>
 *
 * <p>The 16-byte fixed header is followed by the variable-length name and
 * data, each padded so the next context in the chain starts on an 8-byte
 * boundary. SMB2 names are ASCII (no wide / Unicode).
 *
 * <p>This is a value class — it carries the bytes, not the parsed
 * semantics of any particular context. Higher-level helpers in the
 * sections below wrap the specific names so that callers can write
 * {@code Smb2CreateContext.durableHandleRequest()} rather than
 * spelling out the four-character code each time.
 *
 * @see Smb2CreateRequest
 * @see Smb2CreateResponse
 */
public final class Smb2CreateContext {

    /** Fixed-header size of one context (Next, NameOffset, NameLength, Reserved,
     *  DataOffset, DataLength). */
    public static final int HEADER_SIZE = 16;

    // -------- Well-known context names (ASCII 4-char codes). --------

    /** {@code SMB2_CREATE_DURABLE_HANDLE_REQUEST}: request a durable handle. */
    public static final String DURABLE_HANDLE_REQUEST = "DHnQ";

    /** {@code SMB2_CREATE_DURABLE_HANDLE_RECONNECT}: re-bind to a handle
     *  the server previously persisted (after disconnect). */
    public static final String DURABLE_HANDLE_RECONNECT = "DHnC";

    /** {@code SMB2_CREATE_QUERY_MAXIMAL_ACCESS_REQUEST}: server returns the
     *  caller's effective access mask in the response. */
    public static final String QUERY_MAXIMAL_ACCESS = "MxAc";

    /** {@code SMB2_CREATE_QUERY_ON_DISK_ID}: server returns an on-disk
     *  file id. */
    public static final String QUERY_ON_DISK_ID = "QFid";

    /** {@code SMB2_CREATE_ALLOCATION_SIZE}: 8-byte hint of the desired
     *  allocation size. */
    public static final String ALLOCATION_SIZE = "AlSi";

    /** {@code SMB2_CREATE_TIMEWARP_TOKEN}: open as-of a past point in time;
     *  data is a FILETIME. */
    public static final String TIMEWARP_TOKEN = "TWrp";

    /** {@code SMB2_CREATE_EA_BUFFER}: supply file EAs at create time. */
    public static final String EXTENDED_ATTRIBUTES = "ExtA";

    /** {@code SMB2_CREATE_SD_BUFFER}: supply a security descriptor. */
    public static final String SECURITY_DESCRIPTOR = "SecD";

    /** {@code SMB2_CREATE_REQUEST_LEASE}: ask for a lease. {@link #leaseRequest}
     *  builds the 32-byte v1 layout. */
    public static final String LEASE_REQUEST = "RqLs";

    // -------- Lease constants. --------

    /** No lease granted. */
    public static final int LEASE_NONE = 0x00;
    /** {@code SMB2_LEASE_READ_CACHING}: read data can be cached locally. */
    public static final int LEASE_READ_CACHING = 0x01;
    /** {@code SMB2_LEASE_HANDLE_CACHING}: the open can be cached past close. */
    public static final int LEASE_HANDLE_CACHING = 0x02;
    /** {@code SMB2_LEASE_WRITE_CACHING}: writes can be buffered locally. */
    public static final int LEASE_WRITE_CACHING = 0x04;

    /** Zero bytes, length 0 — for marker-only contexts ({@code QFid},
     *  param-less {@code MxAc}). */
    private static final byte[] NO_DATA = new byte[0];

    /** Context name on the wire (ASCII bytes; length = NameLength). */
    public byte[] name;

    /** Context data (length = DataLength). Never null — empty arrays are
     *  used as a sentinel so {@code data.length == 0} is the "no data"
     *  test. */
    public byte[] data;

    // ========== Construction ==========

    /**
     * Convenience constructor: ASCII name, empty data.
     *
     * @param name ASCII context name (e.g. {@link #DURABLE_HANDLE_REQUEST})
     */
    public Smb2CreateContext(String name) {
        // The shared NO_DATA array marks a marker-only context; its data.length is 0.
        this(name, NO_DATA);
    }

    /**
     * New context with an ASCII name and the given data (not copied).
     *
     * @param name ASCII context name
     * @param data context bytes; {@code null} is treated as empty
     */
    public Smb2CreateContext(String name, byte[] data) {
        // A null name is passed on as null so the byte-array constructor rejects it. US_ASCII
        // turns each non-ASCII character into '?'.
        this(name == null ? null : name.getBytes(StandardCharsets.US_ASCII), data);
    }

    /**
     * Low-level constructor: caller supplies the raw ASCII name bytes, so
     * unknown names decoded from the wire are preserved.
     *
     * @param name raw ASCII name bytes (must be non-empty)
     * @param data context bytes; {@code null} is treated as empty
     */
    public Smb2CreateContext(byte[] name, byte[] data) {
        // Every context must carry a name; a null or zero-length one is refused here.
        if (name == null || name.length == 0) {
            throw new IllegalArgumentException("create context name must not be empty");
        }
        this.name = name;
        // Both arrays are stored without copying, so later changes by the caller alter what gets
        // encoded.
        this.data = (data == null) ? NO_DATA : data;
    }

    /**
     * The name as an ASCII string.
     *
     * @return the decoded name
     */
    public String nameString() {
        return new String(name, StandardCharsets.US_ASCII);
    }

    /**
     * {@code true} when the context name equals {@code asciiName}.
     *
     * @param asciiName ASCII name to test for
     * @return whether this context has the given name
     */
    public boolean is(String asciiName) {
        // This is a byte-exact, case-sensitive match: "dhnq" does not equal "DHnQ". A null
        // asciiName throws NullPointerException.
        return Arrays.equals(name, asciiName.getBytes(StandardCharsets.US_ASCII));
    }

    /** Total wire length of this context, including alignment padding before the data. */
    public int encodedLength() {
        // No trailing padding is counted. A 4-byte name with 16 data bytes gives 16 + 4 = 20,
        // aligned to 24, plus 16 = 40. With no data it is just 20.
        int len = HEADER_SIZE + name.length;
        if (data.length > 0) {
            // Alignment relative to the context start agrees with encodeList, because every
            // context starts on an 8-byte boundary.
            len = align8(len) + data.length;
        }
        return len;
    }

    // ========== Specific helpers — name + payload convenience. ==========

    /**
     * Builds a {@code DHnQ} durable-handle-request context with 16
     * zeroed data bytes.
     *
     * @return the durable-handle-request context
     */
    public static Smb2CreateContext durableHandleRequest() {
        // A fresh array is built on each call, so contexts never share their data.
        return new Smb2CreateContext(DURABLE_HANDLE_REQUEST, new byte[16]);
    }

    /**
     * Builds a {@code DHnC} durable-handle-reconnect context bound to a
     * previously-saved 16-byte FileId.
     *
     * @param fileId the 16-byte FileId
     * @return the durable-handle-reconnect context
     */
    public static Smb2CreateContext durableHandleReconnect(byte[] fileId) {
        if (fileId == null || fileId.length != 16) {
            throw new IllegalArgumentException("fileId must be 16 bytes");
        }
        // The clone keeps later changes to the caller's fileId out of the context.
        return new Smb2CreateContext(DURABLE_HANDLE_RECONNECT, fileId.clone());
    }

    /**
     * Builds an {@code MxAc} maximal-access request (empty data — purely
     * a request flag).
     *
     * @return the maximal-access request context
     */
    public static Smb2CreateContext maximalAccessRequest() {
        return new Smb2CreateContext(QUERY_MAXIMAL_ACCESS);
    }

    /**
     * Builds an {@code MxAc} maximal-access request carrying a timestamp:
     * the data is a single 8-byte FILETIME for {@code asOfMillis}.
     *
     * @param asOfMillis epoch milliseconds for the timestamp
     * @return the maximal-access request context
     */
    public static Smb2CreateContext maximalAccessRequest(long asOfMillis) {
        // The data is exactly one 8-byte FILETIME.
        return new Smb2CreateContext(QUERY_MAXIMAL_ACCESS,
                new Buf(8).writeFileTime(asOfMillis).toBytes());
    }

    /**
     * Builds a {@code QFid} query-on-disk-id context (empty data — the
     * server fills in the response payload).
     *
     * @return the {@code QFid} context
     */
    public static Smb2CreateContext queryOnDiskId() {
        return new Smb2CreateContext(QUERY_ON_DISK_ID);
    }

    /**
     * Build a {@code AlSi} allocation-size request with the given hint.
     * @param allocSize allocation size hint
     */
    public static Smb2CreateContext allocationSize(long allocSize) {
        return new Smb2CreateContext(ALLOCATION_SIZE,
                new Buf(8).writeLong(allocSize).toBytes());
    }

    /**
     * Build a {@code TWrp} timewarp context — open the file as it
     * was at {@code epochMillis}, written on the wire as a FILETIME.
     * @param epochMillis point in time to open as-of (epoch milliseconds)
     */
    public static Smb2CreateContext timewarpToken(long epochMillis) {
        return new Smb2CreateContext(TIMEWARP_TOKEN,
                new Buf(8).writeFileTime(epochMillis).toBytes());
    }

    /**
     * Build a {@code ExtA} extended-attributes context from a
     * pre-encoded {@code FILE_FULL_EA_INFORMATION} buffer.
     * @param fullEaInfo pre-encoded FILE_FULL_EA_INFORMATION buffer
     */
    public static Smb2CreateContext extendedAttributes(byte[] fullEaInfo) {
        // A null or empty buffer becomes a marker-only context with DataLength 0.
        return new Smb2CreateContext(EXTENDED_ATTRIBUTES, copy(fullEaInfo));
    }

    /**
     * Build a {@code SecD} security-descriptor context from a
     * pre-encoded self-relative SECURITY_DESCRIPTOR.
     * @param selfRelativeSd pre-encoded self-relative SECURITY_DESCRIPTOR
     */
    public static Smb2CreateContext securityDescriptor(byte[] selfRelativeSd) {
        return new Smb2CreateContext(SECURITY_DESCRIPTOR, copy(selfRelativeSd));
    }

    /**
     * Builds a {@code RqLs} lease request (v1 layout: leaseKey + state).
     *
     * @param leaseKey 16-byte lease key picked by the caller
     * @param leaseState requested lease state ({@code READ | WRITE | HANDLE} caching)
     * @return the lease-request context
     */
    public static Smb2CreateContext leaseRequest(byte[] leaseKey, int leaseState) {
        if (leaseKey == null || leaseKey.length != 16) {
            throw new IllegalArgumentException("leaseKey must be 16 bytes");
        }
        // 16-byte key + 4 state + 4 flags + 8 duration = 32 bytes.
        Buf b = new Buf(32);
        b.writeBytes(leaseKey, 0, 16);
        b.writeInt(leaseState);
        b.writeInt(0);                              // LeaseFlags
        b.writeLong(0L);                            // LeaseDuration
        return new Smb2CreateContext(LEASE_REQUEST, b.toBytes());
    }

    // ========== Response parsing helpers ==========

    /**
     * For {@code MxAc} responses: the query status (first 4 bytes).
     *
     * @return the query status
     * @throws Smb2DecodeException if the data is shorter than 8 bytes
     */
    public int maximalAccessStatus() {
        // Status and access mask are 4 bytes each, so both accessors need 8 bytes.
        requireData(QUERY_MAXIMAL_ACCESS, 8);
        return new Buf(data).readInt();
    }

    /**
     * For {@code MxAc} responses: the actual maximal access mask.
     */
    public int maximalAccess() {
        requireData(QUERY_MAXIMAL_ACCESS, 8);
        return new Buf(data).position(4).readInt();
    }

    /**
     * For {@code QFid} responses: the first 8 bytes of the on-disk file id.
     *
     * @return the on-disk file id
     */
    public long onDiskFileId() {
        requireData(QUERY_ON_DISK_ID, 8);
        return new Buf(data).readLong();
    }

    /**
     * For {@code QFid} responses: bytes 8 to 16 (the volume id).
     *
     * @return the volume id
     */
    public long onDiskVolumeId() {
        // The volume id follows the 8-byte file id, so 16 bytes are needed here, while
        // onDiskFileId needs only 8.
        requireData(QUERY_ON_DISK_ID, 16);
        return new Buf(data).position(8).readLong();
    }

    /** Asserts that {@link #data} is at least {@code min} bytes long. */
    private void requireData(String what, int min) {
        if (data.length < min) {
            throw new Smb2DecodeException(what + " context: expected at least "
                    + min + " bytes of data but got " + data.length);
        }
    }

    // ========== Chain encode / decode ==========

    /**
     * Encode the whole list of contexts, returning the total encoded
     * length. Each context's {@code Next} field is filled in so the
     * chain is well-formed; the last context's {@code Next} is left at
     * 0.
     *
     * @param contexts ordered list to encode
     * @param b        target buffer
     * @return total encoded length, in bytes
     */
    public static int encodeList(List<Smb2CreateContext> contexts, Buf b) {
        int listStart = b.position();
        int previousStart = -1;
        int previousNextField = -1;
        for (Smb2CreateContext c : contexts) {
            // Each context starts on an 8-byte boundary.
            b.align(8);
            int start = b.position();
            if (previousStart >= 0) {
                // Next is the distance between starts and includes the previous context's trailing
                // padding. A 20-byte context at 0 puts the next one at 24, with Next 24.
                b.writeIntAt(previousNextField, start - previousStart);
            }
            previousStart = start;
            previousNextField = start;

            b.writeInt(0);                              // Next; patched later
            // The name always follows the 16-byte header directly, with no padding.
            b.writeShort(HEADER_SIZE);                  // NameOffset
            b.writeShort(c.name.length);                // NameLength
            b.writeShort(0);                            // Reserved
            int dataOffsetField = b.position();
            b.writeShort(0);                            // DataOffset, patched below
            b.writeInt(c.data.length);                  // DataLength
            b.writeBytes(c.name);
            // With no data, DataOffset stays 0 and no alignment is added; decodeList reads
            // DataOffset 0 as no data.
            if (c.data.length > 0) {
                b.align(8);
                // The offset is relative to the context start. A 4-byte name ends at 20, is
                // aligned to 24, and gives DataOffset 24.
                b.writeShortAt(dataOffsetField, b.position() - start);
                b.writeBytes(c.data);
            }
        }
        // The last context keeps Next 0, and no padding follows it.
        return b.position() - listStart;
    }

    /**
     * Carve the context list out of {@code b} at its current position.
     * Walks {@code Next} chain until 0.
     *
     * @param b           buffer holding the context list
     * @param totalLength declared total length in bytes
     * @return the decoded contexts
     */
    public static List<Smb2CreateContext> decodeList(Buf b, int totalLength) {
        List<Smb2CreateContext> out = new ArrayList<>(4);
        // For a zero or negative length, b's position is left unchanged.
        if (totalLength <= 0) return out;

        int listStart = b.position();
        // end is an absolute position; the caller must already have bounded totalLength by the
        // PDU.
        int end = listStart + totalLength;

        int start = listStart;
        for (;;) {
            if (start + HEADER_SIZE > end) {
                throw new Smb2DecodeException("create context at " + start
                        + " runs past the context list end " + end);
            }
            b.position(start);
            // Next and DataLength are unsigned 32-bit values held in longs.
            long next = b.readUInt();
            int nameOffset = b.readUShort();
            int nameLength = b.readUShort();
            b.skip(2);                                  // Reserved
            int dataOffset = b.readUShort();
            long dataLength = b.readUInt();

            // slice bounds-checks the name against end, so an offset pointing outside the list is
            // rejected.
            byte[] name = slice(b, start, nameOffset, nameLength, end, "name");
            // If either DataLength or DataOffset is 0, the context is treated as carrying no data.
            byte[] data = (dataLength == 0 || dataOffset == 0)
                    ? NO_DATA
                    : slice(b, start, dataOffset, dataLength, end, "data");
            out.add(new Smb2CreateContext(name, data));

            if (next == 0) break;
            // The next record sits `next` bytes after this record's start
            // and must land back inside this list.
            long following = (long) start + next;
            // Next must cover at least a 16-byte header, so the walk always moves forward and
            // terminates.
            if (next < HEADER_SIZE || following > end) {
                throw new Smb2DecodeException("create context Next=" + next
                        + " at " + start + " does not point at a further context"
                        + " within the list ending at " + end);
            }
            if (following == end) break;                // tight chain: no trailing record
            start = (int) following;
        }
        return out;
    }

    /**
     * Take {@code length} bytes starting at {@code contextStart + offset}
     * and return a fresh byte array. Bounds-checks against {@code end}
     * so a hostile offset can't read past the list.
     */
    private static byte[] slice(Buf b, int contextStart, int offset, long length, int end, String what) {
        // The length arrives as an unsigned 32-bit value, so it is capped at int range before the
        // cast.
        if (length < 0 || length > Integer.MAX_VALUE) {
            throw new Smb2DecodeException("create context " + what + " length " + length);
        }
        // This uses long arithmetic so that offset plus length cannot overflow int.
        long from = (long) contextStart + offset;
        if (offset < 0 || from + length > end) {
            throw new Smb2DecodeException("create context " + what + " at " + from
                    + "+" + length + " runs past the context list end " + end);
        }
        b.position((int) from);
        return b.readBytes((int) length);
    }

    /** Linear-scan helper: returns the first context with the given name
     * (or null). Useful for response parsing. */
    public static Smb2CreateContext find(List<Smb2CreateContext> contexts, String asciiName) {
        for (Smb2CreateContext c : contexts) {
            // The first match wins; later contexts with the same name are not returned.
            if (c.is(asciiName)) return c;
        }
        return null;
    }

    // ========== Utilities ==========

    /** Aligns {@code v} up to the next 8-byte boundary. */
    private static int align8(int v) {
        // For example, 20 becomes 24 and 24 stays 24.
        return (v + 7) & ~7;
    }

    /** Defensive copy of {@code v} (or the empty sentinel for null/empty input). */
    private static byte[] copy(byte[] v) {
        return v == null || v.length == 0 ? NO_DATA : v.clone();
    }

    @Override public String toString() {
        // Hex is shown only for data of up to 32 bytes, to keep log lines short.
        return "CreateContext[" + nameString()
                + " data=" + data.length + " bytes"
                + (data.length > 0 && data.length <= 32 ? " " + Hex.encode(data) : "")
                + "]";
    }
}
