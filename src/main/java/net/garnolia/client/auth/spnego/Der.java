/*
 * Encodes and decodes the small subset of DER used for SPNEGO tokens. Reader walks a window of a
 * shared byte array. Each read first calls header, which checks the tag, the length form and that
 * the body fits before pos moves. enter hands back a child Reader bounded to one element's body
 * and moves the parent past that element. Writer keeps a stack of buffers: begin opens a nested
 * buffer, end wraps it with its tag into the parent, and toBytes needs every begin closed. element
 * and oid are shared by both the static API and Writer.
 */
package net.garnolia.client.auth.spnego;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

import net.garnolia.client.smb2.Smb2DecodeException;

/**
 * The small part of DER (X.690) that SPNEGO and GSS-API framing need: single-byte tags, definite
 * lengths, OIDs, OCTET STRINGs, GeneralStrings and ENUMERATEDs.
 */
final class Der {

    static final int OCTET_STRING = 0x04;
    static final int OID = 0x06;
    static final int ENUMERATED = 0x0A;
    static final int GENERAL_STRING = 0x1B;

    private Der() {
    }

    /** Malformed or truncated DER. */
    static final class DerException extends Smb2DecodeException {
        private static final long serialVersionUID = 1L;

        DerException(String message) {
            super(message);
        }
    }

    /** {@code tag <length> body}. */
    static byte[] element(int tag, byte[] body) {
        // The capacity covers the body, one tag byte and at most five length bytes (0x84 plus
        // four).
        ByteArrayOutputStream out = new ByteArrayOutputStream(body.length + 6);
        out.write(tag);
        writeLength(out, body.length);
        out.write(body, 0, body.length);
        return out.toByteArray();
    }

    /** The whole OBJECT IDENTIFIER element for dotted {@code oid}. */
    static byte[] oid(String oid) {
        // Every part is parsed with BigInteger, so a non-numeric part throws NumberFormatException
        // rather than the IllegalArgumentException below.
        String[] parts = oid.split("\\.");
        if (parts.length < 2) {
            throw new IllegalArgumentException("not an OID: " + oid);
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // The first two arcs share one subidentifier, first times 40 plus second: for 1.2 that is
        // 42, encoded as 0x2A.
        writeBase128(body, new BigInteger(parts[0]).multiply(BigInteger.valueOf(40))
                .add(new BigInteger(parts[1])));
        for (int i = 2; i < parts.length; i++) {
            writeBase128(body, new BigInteger(parts[i]));
        }
        return element(OID, body.toByteArray());
    }

    private static void writeBase128(ByteArrayOutputStream out, BigInteger v) {
        // One 7-bit group per started 7 bits, at least one so that zero is written as 0x00. For
        // 840, bitLength is 10, so there are 2 groups: 840 = 6*128 + 72, giving 0x86 0x48.
        int groups = Math.max(1, (v.bitLength() + 6) / 7);
        for (int g = groups - 1; g >= 0; g--) {
            // Shifting first and masking after keeps only the 7 bits of this group; every group
            // but the last gets the continuation bit 0x80.
            int b = v.shiftRight(7 * g).intValue() & 0x7F;
            out.write(g > 0 ? b | 0x80 : b);
        }
    }

    private static void writeLength(ByteArrayOutputStream out, int len) {
        // Short form for 0..127. Otherwise 0x80 | n is followed by n big-endian bytes: 300 (0x12C)
        // becomes 0x82 0x01 0x2C, and 200 becomes 0x81 0xC8.
        if (len < 0x80) {
            out.write(len);
            return;
        }
        int n = len > 0xFFFFFF ? 4 : len > 0xFFFF ? 3 : len > 0xFF ? 2 : 1;
        out.write(0x80 | n);
        for (int i = n - 1; i >= 0; i--) {
            // ByteArrayOutputStream.write(int) keeps only the low 8 bits, so each pass writes one
            // byte of len.
            out.write(len >>> (8 * i));
        }
    }

    /** Reads the elements of {@code data[pos, end)} in order. */
    static final class Reader {
        /**
         * Nested readers share this array without copying; only pos and end differ, and reads
         * never go past end.
         */
        private final byte[] data;
        private int pos;
        private final int end;

        Reader(byte[] data) {
            this(data, 0, data.length);
        }

        private Reader(byte[] data, int pos, int end) {
            this.data = data;
            this.pos = pos;
            this.end = end;
        }

        boolean hasMore() {
            return pos < end;
        }

        /**
         * Unlike peekIs, this throws when the window is used up, and header relies on that check.
         */
        int peekTag() {
            if (pos >= end) {
                throw new DerException("DER: no element left to read");
            }
            return data[pos] & 0xFF;
        }

        boolean peekIs(int tag) {
            return pos < end && (data[pos] & 0xFF) == tag;
        }

        /** Steps over the next element, which must carry {@code tag}, and reads inside it. */
        Reader enter(int tag) {
            // The parent moves past the whole element before the child is returned. Siblings can
            // then be read next, however much of the child the caller consumes.
            int[] h = header(tag);
            pos = h[1] + h[2];
            return new Reader(data, h[1], h[1] + h[2]);
        }

        /** The whole next element, tag and length included. */
        byte[] readElement() {
            // The copy starts at the tag byte, so the returned bytes can be written out again
            // unchanged.
            int start = pos;
            int[] h = header(-1);
            pos = h[1] + h[2];
            return Arrays.copyOfRange(data, start, pos);
        }

        void skipElement() {
            int[] h = header(-1);
            pos = h[1] + h[2];
        }

        byte[] readRemaining() {
            byte[] rest = Arrays.copyOfRange(data, pos, end);
            pos = end;
            return rest;
        }

        byte[] readOctetString() {
            return body(OCTET_STRING);
        }

        String readGeneralString() {
            return new String(body(GENERAL_STRING), StandardCharsets.ISO_8859_1);
        }

        int readEnumerated() {
            byte[] b = body(ENUMERATED);
            // At most 4 bytes fit an int. BigInteger reads them as two's complement, so a single
            // 0xFF yields -1.
            if (b.length == 0 || b.length > 4) {
                throw new DerException("DER: bad ENUMERATED of " + b.length + " bytes");
            }
            return new BigInteger(b).intValue();
        }

        String readOid() {
            byte[] b = body(OID);
            if (b.length == 0) {
                throw new DerException("DER: empty OBJECT IDENTIFIER");
            }
            StringBuilder sb = new StringBuilder();
            BigInteger v = BigInteger.ZERO;
            boolean first = true;
            for (int i = 0; i < b.length; i++) {
                // Each byte adds its low 7 bits; a component ends at the first byte without the
                // continuation bit.
                v = v.shiftLeft(7).or(BigInteger.valueOf(b[i] & 0x7F));
                if ((b[i] & 0x80) != 0) {
                    // A continuation bit on the last byte means the final component never ended.
                    if (i == b.length - 1) {
                        throw new DerException("DER: OBJECT IDENTIFIER ends inside a component");
                    }
                    continue;
                }
                if (first) {
                    // The first subidentifier splits into two arcs: below 80 it is divided by 40
                    // (42 gives 1.2), and from 80 upward the first arc is 2 (100 gives 2.20).
                    int arc = v.compareTo(BigInteger.valueOf(80)) >= 0 ? 2 : v.intValue() / 40;
                    sb.append(arc).append('.').append(v.subtract(BigInteger.valueOf(40L * arc)));
                    first = false;
                } else {
                    sb.append('.').append(v);
                }
                // The accumulator restarts for the next component.
                v = BigInteger.ZERO;
            }
            return sb.toString();
        }

        private byte[] body(int tag) {
            int[] h = header(tag);
            pos = h[1] + h[2];
            return Arrays.copyOfRange(data, h[1], h[1] + h[2]);
        }

        /** {tag, body start, body length} of the next element, checked to fit. */
        private int[] header(int expectedTag) {
            int tag = peekTag();
            // A negative expectedTag accepts any tag, as readElement and skipElement need.
            if (expectedTag >= 0 && tag != expectedTag) {
                throw new DerException(String.format("DER: expected tag 0x%02X but found 0x%02X",
                        expectedTag, tag));
            }
            int p = pos + 1;
            if (p >= end) {
                throw new DerException("DER: element truncated before its length");
            }
            int len = data[p++] & 0xFF;
            if (len >= 0x80) {
                int n = len & 0x7F;
                // n == 0 is the indefinite form 0x80, and more than four length bytes cannot fit
                // an int; both are rejected.
                if (n == 0 || n > 4) {
                    throw new DerException("DER: unsupported length form 0x" + Integer.toHexString(len));
                }
                if (p + n > end) {
                    throw new DerException("DER: element truncated inside its length");
                }
                // A long holds all four bytes, since 0xFFFFFFFF is too large for an int.
                long l = 0;
                for (int i = 0; i < n; i++) {
                    l = (l << 8) | (data[p++] & 0xFF);
                }
                if (l > Integer.MAX_VALUE) {
                    throw new DerException("DER: length " + l + " too large");
                }
                len = (int) l;
            }
            // Comparing against the bytes that remain avoids the int overflow that p + len could
            // cause.
            if (len > end - p) {
                throw new DerException("DER: element of " + len + " bytes but only " + (end - p)
                        + " remain");
            }
            return new int[] {tag, p, len};
        }
    }

    /** Builds DER; {@link #begin} and {@link #end} nest constructed elements. */
    static final class Writer {
        /**
         * tags and open move in step: each begin pushes one entry onto both, and each end pops one
         * from both.
         */
        private final Deque<Integer> tags = new ArrayDeque<>();
        private final Deque<ByteArrayOutputStream> open = new ArrayDeque<>();
        private ByteArrayOutputStream current = new ByteArrayOutputStream();

        Writer begin(int tag) {
            tags.push(tag);
            open.push(current);
            current = new ByteArrayOutputStream();
            return this;
        }

        Writer end() {
            if (tags.isEmpty()) {
                throw new IllegalStateException("end() without begin()");
            }
            // The finished child becomes one element in its parent: begin(0x30), octetString({1}),
            // end() writes 0x30 0x03 0x04 0x01 0x01 into the outer buffer.
            byte[] done = element(tags.pop(), current.toByteArray());
            current = open.pop();
            current.write(done, 0, done.length);
            return this;
        }

        Writer raw(byte[] bytes) {
            current.write(bytes, 0, bytes.length);
            return this;
        }

        Writer oid(String oid) {
            return raw(Der.oid(oid));
        }

        Writer octetString(byte[] value) {
            return raw(element(OCTET_STRING, value));
        }

        Writer enumerated(int value) {
            // BigInteger gives minimal two's complement bytes: 128 becomes 0x00 0x80 and -1
            // becomes 0xFF, as DER requires for ENUMERATED.
            return raw(element(ENUMERATED, BigInteger.valueOf(value).toByteArray()));
        }

        byte[] toBytes() {
            // An unbalanced begin throws here instead of returning a half-built encoding.
            if (!tags.isEmpty()) {
                throw new IllegalStateException(tags.size() + " element(s) still open");
            }
            return current.toByteArray();
        }
    }
}
