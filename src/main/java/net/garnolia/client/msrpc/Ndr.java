package net.garnolia.client.msrpc;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.garnolia.client.util.Buf;

/**
 * NDR20 + little-endian + ASCII marshalling: natural-form alignment measured from the start of the NDR
 * buffer, value-expanded pointers ({@code 0x00020000}, increment 4), conformant/conformant-varying
 * arrays, and NUL-terminated UTF-16LE strings with {@code offset = 0} and
 * {@code actual_count = max_count}.
 *
 * <p>One class serves both directions. As a <b>writer</b> ({@link #writer()}) it lays out a request
 * stub; as a <b>reader</b> ({@link #reader(byte[])}) it decodes a response stub. The two share the same
 * cursor and primitives, so a type with a {@code read(Ndr)} and a {@code write(Ndr)} stays symmetric —
 * the writer pads with zeros, the reader skips the same padding. Every alignment is derived from the
 * measured buffer offset.
 *
 * <p><b>Arrays.</b> {@link #readConformantArray} can check the {@code max_count} against a count the
 * caller already read; {@link #writeConformantArray} emits only {@code max_count}, while
 * {@link #writeConformantVaryingArray} also emits {@code offset} and {@code actual_count}.
 *
 * <p><b>Alignment is plain arithmetic on the offset</b> ({@code offset % align}), so it is correct for
 * any alignment.
 *
 * <p>The pointer-referent counter starts at {@link #FIRST_REFERENT_ID} for each new NDR buffer,
 * because referent IDs are only meaningful within the stream that assigned them.
 */
public final class Ndr {

    /** The first pointer referent NDR20 hands out; each successor advances by 4. */
    public static final int FIRST_REFERENT_ID = 0x00020000;

    /** Byte size of a little-endian UUID on the wire (unaligned, 16 octets). */
    public static final int UUID_SIZE = 16;

    private final Buf buf;
    private final int base;       // absolute offset where this NDR buffer starts within buf
    private final boolean writing;
    /**
     * The counter is per instance, so each NDR buffer numbers its referents from 0x00020000 again.
     */
    private int nextReferentId = FIRST_REFERENT_ID;

    public Ndr(Buf buf, boolean writing) {
        this.buf = buf;
        // The alignment origin is the buffer position at construction, so a stream started after
        // raw bytes still aligns relative to its own start.
        this.base = buf.position();
        this.writing = writing;
    }

    // ---------------------------------------------------------------- factories

    /** A writer that builds a little-endian NDR buffer from scratch. */
    public static Ndr writer() {
        return new Ndr(new Buf(256), true);
    }

    /** A reader over a whole response stub. */
    public static Ndr reader(byte[] stub) {
        return new Ndr(new Buf(stub), false);
    }

    /** A reader positioned at {@code [off, off+len)} of a larger buffer. */
    public static Ndr reader(byte[] stub, int off, int len) {
        return new Ndr(new Buf(stub, off, len), false);
    }

    /** The backing buffer, for struct {@code read}/{@code write} code that mixes raw and NDR calls. */
    public Buf buf() {
        return buf;
    }

    /** The buffer position where this NDR stream starts (the alignment origin). */
    public int base() {
        return base;
    }

    /** Bytes consumed/laid out since this NDR buffer's start (the alignment origin). */
    public int offset() {
        return buf.position() - base;
    }

    public boolean hasRemaining() {
        return buf.hasRemaining();
    }

    public byte[] toBytes() {
        return buf.toBytes();
    }

    // ---------------------------------------------------------------- alignment

    /**
     * Advance the cursor to the next {@code boundary}-byte boundary measured from the buffer start,
     * padding with zeros when writing. A no-op when already aligned.
     */
    public Ndr align(int boundary) {
        // boundary must be positive. With offset 5 and boundary 4, m = 1, so 3 bytes are padded or
        // skipped to reach offset 8.
        int m = offset() % boundary;
        if (m == 0) {
            return this;
        }
        int pad = boundary - m;
        // Writer and reader move the cursor by the same pad, which keeps the encoded and decoded
        // layouts identical.
        if (writing) {
            buf.writeZero(pad);
        } else {
            buf.skip(pad);
        }
        return this;
    }

    // ---------------------------------------------------------------- primitives

    public Ndr writeSmall(int v) {
        // An NDR small is a single byte and needs no alignment.
        buf.writeByte(v);
        return this;
    }

    public Ndr writeShort(int v) {
        align(2);
        buf.writeShort(v);
        return this;
    }

    public Ndr writeLong(long v) {
        align(4);
        buf.writeUInt(v);
        return this;
    }

    public Ndr writeHyper(long v) {
        align(8);
        buf.writeLong(v);
        return this;
    }

    public Ndr writeOpaque(byte[] b) {
        buf.writeBytes(b);
        return this;
    }

    public int readSmall() {
        return buf.readUByte();
    }

    public int readShort() {
        align(2);
        return buf.readUShort();
    }

    public long readLong() {
        align(4);
        return buf.readUInt();
    }

    public long readHyper() {
        align(8);
        return buf.readLong();
    }

    public byte[] readOpaque(int n) {
        return buf.readBytes(n);
    }

    // ---------------------------------------------------------------- pointers

    /**
     * Emit the value-expanded referent ID for a non-null pointer and return it. NDR20 assigns each
     * non-null pointer {@link #FIRST_REFERENT_ID} plus 4 per prior referent.
     */
    public long writeReferent() {
        // Mask before widening so the id is emitted as an unsigned 32-bit value. The ids run
        // 0x00020000, 0x00020004, 0x00020008, and so on.
        long id = nextReferentId & 0xffffffffL;
        nextReferentId += 4;
        writeLong(id);
        return id;
    }

    /** Emit a null top-level pointer (referent 0). */
    public Ndr writeNullReferent() {
        // A null pointer does not advance the referent counter.
        return writeLong(0L);
    }

    /** Emit a top-level pointer for {@code present}; returns whether a referent was written. */
    public boolean writeReferentIf(boolean present) {
        if (present) {
            writeReferent();
            return true;
        }
        writeNullReferent();
        return false;
    }

    /** Read a top-level pointer's referent; the caller tests it against zero for nullness. */
    public long readReferent() {
        return readLong();
    }

    // ---------------------------------------------------------------- strings

    /**
     * Write a UTF-16LE conformant varying string: Max-Count and Actual-Count are the length including
     * the trailing NUL, and the offset is always 0. A {@code null} string is written as the empty string.
     */
    public Ndr writeString(String s) {
        String v = s == null ? "" : s;
        // String.length() counts UTF-16 code units, which matches what writeUnicodeZ emits. So
        // "abc" gives counts of 4 and 8 bytes of characters, and a null string gives count 1.
        long count = v.length() + 1L; // + the trailing UTF-16 NUL
        align(4);
        buf.writeUInt(count); // max_count
        buf.writeUInt(0L); // offset = 0
        buf.writeUInt(count); // actual_count
        buf.writeUnicodeZ(v); // UTF-16LE, NUL-terminated
        return this;
    }

    /** Read a UTF-16LE conformant varying string, stopping at the first NUL. */
    public String readString() {
        align(4);
        long maxCount = buf.readUInt();
        long offset = buf.readUInt();
        long actualCount = buf.readUInt();
        // The counts are longs holding uint32 values, so offset + actualCount cannot wrap.
        if (actualCount > maxCount || offset + actualCount > maxCount) {
            throw new IllegalStateException("bad NDR string counts: max=" + maxCount
                    + " offset=" + offset + " actual=" + actualCount);
        }
        // Dividing instead of multiplying keeps this comparison from overflowing. It also bounds
        // the int cast below.
        if (actualCount > buf.remaining() / 2L) {
            throw new IllegalStateException("NDR string of " + actualCount
                    + " chars exceeds the " + buf.remaining() + " bytes remaining");
        }
        byte[] raw = buf.readBytes((int) (actualCount * 2));
        String s = new String(raw, StandardCharsets.UTF_16LE);
        // Stop at the first NUL, dropping the terminator and anything after it inside
        // actual_count.
        int z = s.indexOf('\0');
        return z < 0 ? s : s.substring(0, z);
    }

    // ---------------------------------------------------------------- arrays

    // A conformant ARRAY prefixes its elements with max_count; a conformant VARYING-array also carries
    // offset + actual_count.

    public Ndr writeConformantHeader(long maxCount) {
        return writeLong(maxCount);
    }

    public Ndr writeVaryingHeader(long offset, long actualCount) {
        writeLong(offset);
        return writeLong(actualCount);
    }

    public long readConformantHeader() {
        return readLong();
    }

    /** A conformant array: {@code max_count}, every element's fixed part, then their deferred parts. */
    public <T> Ndr writeConformantArray(List<T> items, StructWriter<T> writer) {
        // The fixed parts of all elements precede any deferred referent data, so StructWriter
        // implementations must keep that split.
        writeConformantHeader(items.size());
        for (T item : items) {
            writer.writeFixed(this, item); // fixed parts first ...
        }
        for (T item : items) {
            writer.writeDeferred(this, item); // ... then out-of-line referents
        }
        return this;
    }

    /**
     * A conformant <b>varying</b> array ({@code max_count, offset, actual_count} header) with
     * {@code max_count = actual_count = items.size()} and {@code offset = 0}.
     */
    public <T> Ndr writeConformantVaryingArray(List<T> items, StructWriter<T> writer) {
        writeConformantHeader(items.size());
        writeVaryingHeader(0L, items.size());
        for (T item : items) {
            writer.writeFixed(this, item);
        }
        for (T item : items) {
            writer.writeDeferred(this, item);
        }
        return this;
    }

    public <T> List<T> readConformantArray(int expectedCount, StructReader<T> reader) {
        long maxCount = readConformantHeader();
        // A negative expectedCount skips the cross-check.
        if (expectedCount >= 0 && maxCount != expectedCount) {
            throw new IllegalStateException("NDR array max_count " + maxCount
                    + " disagrees with the declared element count " + expectedCount);
        }
        return readElements(maxCount, reader);
    }

    public <T> List<T> readConformantVaryingArray(StructReader<T> reader) {
        long maxCount = readConformantHeader();
        long offset = readLong();
        long actualCount = readLong();
        if (offset + actualCount > maxCount) {
            throw new IllegalStateException("bad NDR array counts: max=" + maxCount
                    + " offset=" + offset + " actual=" + actualCount);
        }
        return readElements(actualCount, reader);
    }

    private <T> List<T> readElements(long count, StructReader<T> reader) {
        // The count is capped at the bytes remaining before ArrayList(n) is sized. A bad count
        // therefore cannot force a huge allocation, and the int cast below cannot truncate.
        if (count < 0 || count > buf.remaining()) {
            throw new IllegalStateException("NDR array of " + count
                    + " elements exceeds the " + buf.remaining() + " bytes remaining");
        }
        int n = (int) count;
        List<T> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            out.add(reader.readFixed(this)); // fixed parts first ...
        }
        for (int i = 0; i < n; i++) {
            reader.readDeferred(this, out.get(i)); // ... then out-of-line referents, in the same order
        }
        return out;
    }

    // ---------------------------------------------------------------- UUID

    /** Write a UUID's 16 bytes in wire order ({@link #uuidToBytes}); UUIDs are not aligned. */
    public Ndr writeUuid(String uuid) {
        return writeOpaque(uuidToBytes(uuid));
    }

    /** Read the next 16 bytes as a UUID, in the wire's little-endian field packing. */
    public String readUuid() {
        return uuidFromBytes(readOpaque(UUID_SIZE), 0);
    }

    /**
     * Convert the canonical string form of a UUID to its 16-byte little-endian wire form. The
     * {@code uint32 data1}, {@code uint16 data2} and {@code uint16 data3} fields are byte-swapped;
     * the trailing 8 bytes are copied unchanged.
     */
    public static byte[] uuidToBytes(String uuid) {
        // strip accepts the input only if exactly 32 characters remain once dashes are removed,
        // and digit then requires each to be hex.
        String hex = strip(uuid);
        byte[] raw = new byte[UUID_SIZE];
        for (int i = 0; i < UUID_SIZE; i++) {
            raw[i] = (byte) ((digit(hex.charAt(i * 2)) << 4) | digit(hex.charAt(i * 2 + 1)));
        }
        // Example: 00112233-4455-6677-8899-aabbccddeeff becomes 33 22 11 00 55 44 77 66 88 99 aa
        // bb cc dd ee ff.
        byte[] out = new byte[UUID_SIZE];
        // Data1 (big-endian in the string) -> little-endian 4 bytes.
        out[0] = raw[3];
        out[1] = raw[2];
        out[2] = raw[1];
        out[3] = raw[0];
        // Data2, Data3 -> swap bytes of each.
        out[4] = raw[5];
        out[5] = raw[4];
        out[6] = raw[7];
        out[7] = raw[6];
        // The 8 trailing bytes carry over unswapped.
        System.arraycopy(raw, 8, out, 8, 8);
        return out;
    }

    /** Render a 16-byte little-endian wire UUID as its canonical string form. */
    public static String uuidFromBytes(byte[] b, int off) {
        // This is the inverse of uuidToBytes. The output is always 36 lowercase characters, since
        // Character.forDigit yields lowercase.
        if (b.length - off < UUID_SIZE) {
            throw new IllegalArgumentException("need " + UUID_SIZE + " bytes for a UUID");
        }
        StringBuilder sb = new StringBuilder(36);
        appendHex(sb, b[off + 3]);
        appendHex(sb, b[off + 2]);
        appendHex(sb, b[off + 1]);
        appendHex(sb, b[off]);
        sb.append('-');
        appendHex(sb, b[off + 5]);
        appendHex(sb, b[off + 4]);
        sb.append('-');
        appendHex(sb, b[off + 7]);
        appendHex(sb, b[off + 6]);
        sb.append('-');
        appendHex(sb, b[off + 8]);
        appendHex(sb, b[off + 9]);
        sb.append('-');
        for (int i = 10; i < 16; i++) {
            appendHex(sb, b[off + i]);
        }
        return sb.toString();
    }

    private static void appendHex(StringBuilder sb, byte v) {
        // v is a signed byte and >> sign-extends, but the & 0xf mask discards the extra bits, so
        // 0xab gives 'a' then 'b'.
        sb.append(Character.forDigit((v >> 4) & 0xf, 16));
        sb.append(Character.forDigit(v & 0xf, 16));
    }

    private static String strip(String uuid) {
        StringBuilder sb = new StringBuilder(UUID_SIZE * 2);
        for (int i = 0; i < uuid.length(); i++) {
            char c = uuid.charAt(i);
            // Only '-' is removed. Any other character is kept and then fails the length check or
            // digit.
            if (c != '-') {
                sb.append(c);
            }
        }
        if (sb.length() != UUID_SIZE * 2) {
            throw new IllegalArgumentException("not a UUID: " + uuid);
        }
        return sb.toString();
    }

    private static int digit(char c) {
        int d = Character.digit(c, 16);
        if (d < 0) {
            throw new IllegalArgumentException("not a hex digit: " + c);
        }
        return d;
    }

    /** Marshal one struct: its fixed part, then any out-of-line (deferred) referents. */
    public interface StructWriter<T> {
        void writeFixed(Ndr w, T item);

        void writeDeferred(Ndr w, T item);
    }

    /** Unmarshal one struct, mirroring {@link StructWriter} — fixed part first, then deferred referents. */
    public interface StructReader<T> {
        /**
         * readFixed creates each element and readDeferred later fills that same object, so fields
         * carried by deferred data must be set in place.
         */
        T readFixed(Ndr r);

        void readDeferred(Ndr r, T item);
    }
}
