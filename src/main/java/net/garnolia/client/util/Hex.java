/*
 * Formats bytes as lower-case hex for logs: plain hex, GUID text and offset dumps with an ASCII
 * column. All three emit each byte through appendByte, which writes two characters, high nibble
 * first.
 */
package net.garnolia.client.util;

/**
 * Hex text for log and {@code toString} output.
 */
public final class Hex {

    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    private Hex() {
    }

    /** Lower-case hex of every byte, no separators; "null" for {@code null}. */
    public static String encode(byte[] data) {
        if (data == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte v : data) {
            appendByte(sb, v);
        }
        return sb.toString();
    }

    /**
     * A 16-byte GUID as text, {@code 00112233-4455-6677-8899-aabbccddeeff}, with the first three
     * fields little-endian as on the wire. Any other length is shown as plain hex.
     */
    public static String guid(byte[] g) {
        if (g == null || g.length != 16) {
            return encode(g);
        }
        StringBuilder sb = new StringBuilder(36);
        // The first three fields are reversed from wire order: bytes 33 22 11 00 print as
        // 00112233.
        appendReversed(sb, g, 0, 4);
        sb.append('-');
        appendReversed(sb, g, 4, 2);
        sb.append('-');
        appendReversed(sb, g, 6, 2);
        sb.append('-');
        // The last eight bytes keep wire order, with a dash after the first two.
        for (int i = 8; i < 16; i++) {
            if (i == 10) {
                sb.append('-');
            }
            appendByte(sb, g[i]);
        }
        return sb.toString();
    }

    private static void appendReversed(StringBuilder sb, byte[] g, int off, int len) {
        for (int i = off + len - 1; i >= off; i--) {
            appendByte(sb, g[i]);
        }
    }

    /**
     * The masks drop sign extension: byte -1 arrives as int -1, and (v >> 4) & 0xF gives 15, so it
     * prints as ff.
     */
    private static StringBuilder appendByte(StringBuilder sb, int v) {
        return sb.append(DIGITS[(v >> 4) & 0xF]).append(DIGITS[v & 0xF]);
    }

    /** A whole buffer as a hex dump. */
    public static String dump(byte[] data) {
        return dump(data, 0, data.length, Integer.MAX_VALUE);
    }

    /**
     * A hex dump of {@code data[off, off+len)}, 16 bytes a line with the offset and the printable
     * ASCII, cut after {@code max} bytes with a note of how many were left out.
     */
    public static String dump(byte[] data, int off, int len, int max) {
        // A negative max shows nothing. With len 40 and max 32, two full lines are shown, followed
        // by "8 more bytes".
        int shown = Math.min(len, Math.max(0, max));
        StringBuilder sb = new StringBuilder();
        for (int line = 0; line < shown; line += 16) {
            if (line > 0) {
                sb.append('\n');
            }
            // Line offsets count from off, not from the start of the array, and are printed in
            // hex.
            sb.append(String.format("%04x  ", line));
            int n = Math.min(16, shown - line);
            for (int i = 0; i < 16; i++) {
                if (i < n) {
                    appendByte(sb, data[off + line + i]).append(' ');
                } else {
                    // Short last lines are padded to three characters per missing byte, which
                    // keeps the ASCII column aligned.
                    sb.append("   ");
                }
            }
            sb.append(' ');
            for (int i = 0; i < n; i++) {
                int v = data[off + line + i] & 0xFF;
                // Only 0x20 to 0x7E print as themselves; every other byte shows as a dot.
                sb.append(v >= 0x20 && v < 0x7F ? (char) v : '.');
            }
        }
        if (shown < len) {
            sb.append("\n... ").append(len - shown).append(" more bytes");
        }
        return sb.toString();
    }
}
