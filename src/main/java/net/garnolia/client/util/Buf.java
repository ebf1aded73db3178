package net.garnolia.client.util;

import java.nio.BufferUnderflowException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A growable little-endian byte buffer used by the SMB client to build and parse
 * protocol structures.
 *
 * <ul>
 *   <li><b>Little-endian</b>: all multi-byte reads and writes put the least
 *       significant byte first.</li>
 *   <li><b>Single cursor</b>: one position shared by reads and writes, plus a limit
 *       marking the end of valid data.</li>
 *   <li><b>Absolute access</b>: {@code *At(idx, …)} variants read or write at an index
 *       without moving the cursor, so a field can be back-patched after its value is
 *       known.</li>
 *   <li><b>Unsigned reads</b>: {@code readUByte}/{@code readUShort}/{@code readUInt}
 *       return a widened value.</li>
 *   <li><b>UTF-16LE</b> helpers for Unicode strings.</li>
 *   <li>A <b>fixed-capacity</b> mode for wrapped arrays, where writing past the
 *       backing array fails instead of reallocating.</li>
 * </ul>
 *
 * <p>This class is <b>not thread-safe</b>.
 */
public final class Buf {

    private static final byte[] EMPTY = new byte[0];

    private byte[] store;
    private int pos;     // next read/write index
    private int limit;   // end of readable/written data
    private final boolean fixed;

    /** Creates a growable empty buffer with a default capacity. */
    public Buf() {
        this(256);
    }

    /** Creates a growable empty buffer with the given initial capacity. */
    public Buf(int initialCapacity) {
        // A non-positive capacity shares the empty array; the first write replaces it via ensure,
        // which starts at 64 bytes.
        this.store = initialCapacity > 0 ? new byte[initialCapacity] : EMPTY;
        this.pos = 0;
        this.limit = 0;
        this.fixed = false;
    }

    /** Wraps an existing byte array for reading; the buffer does not copy it. */
    public Buf(byte[] data) {
        this(data, 0, data.length);
    }

    /** Wraps {@code [off, off+len)} of {@code data} for reading. */
    public Buf(byte[] data, int off, int len) {
        if (data == null) {
            throw new IllegalArgumentException("data == null");
        }
        if (off < 0 || len < 0 || off + len > data.length) {
            throw new IndexOutOfBoundsException("off=" + off + " len=" + len + " cap=" + data.length);
        }
        // With off 0 the caller's array is shared, so changes on either side show in the other;
        // with a nonzero off, index 0 of this buffer is data[off].
        if (off == 0) {
            // No leading offset: the array is used as the buffer's store directly.
            this.store = data;
        } else {
            // Re-window so the copy holds only [off, off+len).
            this.store = Arrays.copyOfRange(data, off, off + len);
        }
        this.pos = 0;
        this.limit = len;
        // Fixed mode: a write needing more than the backing array throws instead of reallocating.
        this.fixed = true;
    }

    // ----------------------------------------------------------------------- cursor

    /** Current position (index of the next byte to be read or written). */
    public int position() {
        return pos;
    }

    /** Sets the position. */
    public Buf position(int newPos) {
        if (newPos < 0) {
            throw new IndexOutOfBoundsException("position " + newPos);
        }
        if (newPos > limit) {
            if (fixed) {
                throw new IndexOutOfBoundsException("position " + newPos + " > limit " + limit);
            }
            // Seeking forward past written data on a growable buffer: extend the limit.
            ensure(newPos);
            if (newPos > limit) {
                limit = newPos;
            }
        }
        this.pos = newPos;
        return this;
    }

    /** One past the last valid byte; all bytes in {@code [0, limit)} are readable. */
    public int limit() {
        return limit;
    }

    /** Number of valid bytes ({@code limit}), i.e. total bytes written so far. */
    public int size() {
        return limit;
    }

    /** Bytes remaining between the position and the limit. */
    public int remaining() {
        return limit - pos;
    }

    /** True if there are unread bytes. */
    public boolean hasRemaining() {
        return pos < limit;
    }

    /** Advances the position by {@code n} bytes. */
    public Buf skip(int n) {
        // A negative n moves the cursor back; position() rejects a result below zero.
        return position(pos + n);
    }

    /**
     * Pads the position forward to the next multiple of {@code boundary}.
     * No-op if already aligned.
     */
    public Buf align(int boundary) {
        // boundary must be positive. Example: pos 13, boundary 8 gives rem 5 and pad 3, so pos
        // becomes 16.
        int rem = pos % boundary;
        if (rem != 0) {
            int pad = boundary - rem;
            // A fixed buffer only moves the cursor and throws if the padded position passes the
            // limit. A growable one writes real zeros, so the pad bytes are defined and the limit
            // grows.
            if (fixed) {
                position(pos + pad);
            } else {
                writeZero(pad);
            }
        }
        return this;
    }

    /** The backing array (includes bytes beyond {@code limit}; size to it via {@link #toBytes()}). */
    public byte[] array() {
        return store;
    }

    /** A copy of the valid bytes {@code [0, limit)}. */
    public byte[] toBytes() {
        return Arrays.copyOf(store, limit);
    }

    /** A copy of {@code [from, to)}. */
    public byte[] toBytes(int from, int to) {
        if (from < 0 || to < from || to > limit) {
            throw new IndexOutOfBoundsException("from=" + from + " to=" + to + " limit=" + limit);
        }
        return Arrays.copyOfRange(store, from, to);
    }

    /** Resets the position and limit to zero, discarding all content. */
    public Buf clear() {
        // The capacity and old bytes stay in the backing array, which array() still exposes.
        pos = 0;
        limit = 0;
        return this;
    }

    // --------------------------------------------------------------------- read core

    private void need(int n) {
        if (n < 0) {
            throw new IllegalArgumentException("negative length " + n);
        }
        if (pos + n > limit) {
            throw new BufferUnderflowException();
        }
    }

    public byte readByte() {
        need(1);
        return store[pos++];
    }

    public int readUByte() {
        return readByte() & 0xFF;
    }

    public short readShort() {
        need(2);
        // Masking with 0xFF stops sign extension of Java's signed bytes. Example: bytes 0x34 0x12
        // give 0x1234.
        int v = (store[pos] & 0xFF) | ((store[pos + 1] & 0xFF) << 8);
        pos += 2;
        return (short) v;
    }

    public int readUShort() {
        // Example: bytes FF FF read as short -1, returned as 65535.
        return readShort() & 0xFFFF;
    }

    public int readInt() {
        need(4);
        int v = (store[pos] & 0xFF)
                | ((store[pos + 1] & 0xFF) << 8)
                | ((store[pos + 2] & 0xFF) << 16)
                | ((store[pos + 3] & 0xFF) << 24);
        pos += 4;
        return v;
    }

    public long readUInt() {
        // The long mask keeps the top bit as a value bit, so FF FF FF FF gives 4294967295, not -1.
        return readInt() & 0xFFFFFFFFL;
    }

    public long readLong() {
        need(8);
        long v = 0L;
        // Walks from the most significant byte (index 7) down, so each shift pushes earlier bytes
        // up. 0xFFL keeps every byte unsigned in long arithmetic.
        for (int i = 7; i >= 0; i--) {
            v = (v << 8) | (store[pos + i] & 0xFFL);
        }
        pos += 8;
        return v;
    }

    /** Reads {@code n} bytes into a fresh array. */
    public byte[] readBytes(int n) {
        need(n);
        byte[] out = Arrays.copyOfRange(store, pos, pos + n);
        pos += n;
        return out;
    }

    /** Copies {@code len} bytes into {@code dst} at {@code off}; returns this. */
    public Buf readBytes(byte[] dst, int off, int len) {
        need(len);
        System.arraycopy(store, pos, dst, off, len);
        pos += len;
        return this;
    }

    public byte[] readRaw16() {
        return readBytes(16);
    }

    /** Reads a UTF-16LE string of {@code byteLen} bytes. */
    public String readUnicode(int byteLen) {
        need(byteLen);
        String s = new String(store, pos, byteLen, StandardCharsets.UTF_16LE);
        pos += byteLen;
        return s;
    }

    /** Reads a NUL-terminated UTF-16LE string, consuming the terminator. */
    public String readUnicodeZ() {
        int start = pos;
        // Scans in two-byte steps. With no terminator before the limit, it returns the rest
        // without throwing, and an odd trailing byte stays unread.
        while (pos + 1 < limit && !(store[pos] == 0 && store[pos + 1] == 0)) {
            pos += 2;
        }
        String s = new String(store, start, pos - start, StandardCharsets.UTF_16LE);
        // Only true when the loop stopped on a terminator, so a string that runs to the limit
        // consumes nothing extra.
        if (pos + 1 < limit) {
            pos += 2; // consume terminator
        }
        return s;
    }

    /** Reads an ASCII string of {@code byteLen} bytes, stopping at the first NUL. */
    public String readAscii(int byteLen) {
        need(byteLen);
        int end = pos + byteLen;
        int z = pos;
        while (z < end && store[z] != 0) {
            z++;
        }
        String s = new String(store, pos, z - pos, StandardCharsets.US_ASCII);
        // The whole fixed-width field is consumed even when a NUL ends the text early.
        pos = end;
        return s;
    }

    /** Reads an 8-byte Windows FILETIME and converts it to epoch millis. */
    public long readFileTime() {
        return FileTimes.toEpochMillis(readLong());
    }

    // ---------------------------------------------------------------- absolute reads

    public int readUByteAt(int idx) {
        checkAbs(idx, 1);
        return store[idx] & 0xFF;
    }

    public int readUShortAt(int idx) {
        checkAbs(idx, 2);
        return (store[idx] & 0xFF) | ((store[idx + 1] & 0xFF) << 8);
    }

    public int readIntAt(int idx) {
        checkAbs(idx, 4);
        return (store[idx] & 0xFF)
                | ((store[idx + 1] & 0xFF) << 8)
                | ((store[idx + 2] & 0xFF) << 16)
                | ((store[idx + 3] & 0xFF) << 24);
    }

    public long readUIntAt(int idx) {
        return readIntAt(idx) & 0xFFFFFFFFL;
    }

    public long readLongAt(int idx) {
        checkAbs(idx, 8);
        long v = 0L;
        for (int i = 7; i >= 0; i--) {
            v = (v << 8) | (store[idx + i] & 0xFFL);
        }
        return v;
    }

    private void checkAbs(int idx, int n) {
        // Bounds are checked against the limit, not the capacity, so absolute access only touches
        // bytes already written.
        if (idx < 0 || idx + n > limit) {
            throw new IndexOutOfBoundsException("idx=" + idx + " n=" + n + " limit=" + limit);
        }
    }

    // ------------------------------------------------------------------- write core

    private void ensure(int extra) {
        // The growth need is measured from the cursor, not from the limit.
        int needed = pos + extra;
        if (needed <= store.length) {
            return;
        }
        if (fixed) {
            throw new IndexOutOfBoundsException(
                    "fixed buffer overflow: need " + needed + " cap " + store.length);
        }
        // Grows from at least 64 by doubling. Example: capacity 256 and needed 300 give 512.
        int cap = Math.max(64, store.length);
        while (cap < needed) {
            cap <<= 1;
        }
        store = Arrays.copyOf(store, cap);
    }

    private void advanced(int n) {
        pos += n;
        // The limit never shrinks, so writing after seeking back overwrites bytes in place.
        if (pos > limit) {
            limit = pos;
        }
    }

    public Buf writeByte(int v) {
        ensure(1);
        store[pos] = (byte) v;
        advanced(1);
        return this;
    }

    public Buf writeShort(int v) {
        ensure(2);
        store[pos] = (byte) v;
        store[pos + 1] = (byte) (v >>> 8);
        advanced(2);
        return this;
    }

    public Buf writeInt(int v) {
        ensure(4);
        store[pos] = (byte) v;
        store[pos + 1] = (byte) (v >>> 8);
        store[pos + 2] = (byte) (v >>> 16);
        store[pos + 3] = (byte) (v >>> 24);
        advanced(4);
        return this;
    }

    public Buf writeUInt(long v) {
        // Only the low 32 bits of v are written; higher bits are dropped.
        return writeInt((int) v);
    }

    public Buf writeLong(long v) {
        ensure(8);
        for (int i = 0; i < 8; i++) {
            store[pos + i] = (byte) (v >>> (8 * i));
        }
        advanced(8);
        return this;
    }

    public Buf writeBytes(byte[] b) {
        // A null array writes nothing.
        return b == null ? this : writeBytes(b, 0, b.length);
    }

    public Buf writeBytes(byte[] b, int off, int len) {
        // Returns before ensure, so an empty write never grows the buffer and never throws, even
        // when a fixed buffer is full.
        if (len == 0) {
            return this;
        }
        ensure(len);
        System.arraycopy(b, off, store, pos, len);
        advanced(len);
        return this;
    }

    public Buf writeBuf(Buf other) {
        // Copies all of other's valid bytes [0, limit), whatever other's cursor is.
        return writeBytes(other.store, 0, other.limit);
    }

    /** Writes {@code n} zero bytes. */
    public Buf writeZero(int n) {
        if (n <= 0) {
            return this;
        }
        ensure(n);
        Arrays.fill(store, pos, pos + n, (byte) 0);
        advanced(n);
        return this;
    }

    /** Writes a UTF-16LE string with no terminator. */
    public Buf writeUnicode(String s) {
        if (s == null || s.isEmpty()) {
            return this;
        }
        return writeBytes(s.getBytes(StandardCharsets.UTF_16LE));
    }

    /** Writes a UTF-16LE string followed by a {@code NUL NUL} terminator. */
    public Buf writeUnicodeZ(String s) {
        writeUnicode(s);
        // A null or empty string still gets the two-byte terminator.
        return writeShort(0);
    }

    public Buf writeAscii(String s) {
        if (s == null || s.isEmpty()) {
            return this;
        }
        // String.getBytes writes '?' for characters outside US-ASCII.
        return writeBytes(s.getBytes(StandardCharsets.US_ASCII));
    }

    /** Writes an epoch-millis value as an 8-byte Windows FILETIME. */
    public Buf writeFileTime(long epochMillis) {
        return writeLong(FileTimes.toFileTime(epochMillis));
    }

    // --------------------------------------------------------------- absolute writes

    public Buf writeByteAt(int idx, int v) {
        checkAbs(idx, 1);
        store[idx] = (byte) v;
        return this;
    }

    public Buf writeShortAt(int idx, int v) {
        checkAbs(idx, 2);
        store[idx] = (byte) v;
        store[idx + 1] = (byte) (v >>> 8);
        return this;
    }

    public Buf writeIntAt(int idx, int v) {
        checkAbs(idx, 4);
        store[idx] = (byte) v;
        store[idx + 1] = (byte) (v >>> 8);
        store[idx + 2] = (byte) (v >>> 16);
        store[idx + 3] = (byte) (v >>> 24);
        return this;
    }

    public Buf writeLongAt(int idx, long v) {
        checkAbs(idx, 8);
        for (int i = 0; i < 8; i++) {
            store[idx + i] = (byte) (v >>> (8 * i));
        }
        return this;
    }

    public Buf writeBytesAt(int idx, byte[] b) {
        checkAbs(idx, b.length);
        System.arraycopy(b, 0, store, idx, b.length);
        return this;
    }

    /** Zeroes {@code len} bytes starting at {@code from} (absolute). */
    public Buf zeroAt(int from, int len) {
        checkAbs(from, len);
        Arrays.fill(store, from, from + len, (byte) 0);
        return this;
    }

    // --------------------------------------------------------------------- misc

    @Override
    public String toString() {
        return "Buf[pos=" + pos + " limit=" + limit + " cap=" + store.length + "]";
    }
}
