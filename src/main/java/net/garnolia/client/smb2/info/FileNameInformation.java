package net.garnolia.client.smb2.info;

import net.garnolia.client.smb2.Smb2DecodeException;
import net.garnolia.client.util.Buf;

/**
 * The information class MS-FSCC calls FileNameInformation.
 *
 * A length field in <em>bytes</em>, followed by the name in UTF-16LE.
 */
public final class FileNameInformation {

    /** The fixed portion: the length, four bytes, before the name begins. */
    public static final int FIXED_SIZE = 4;

    /** The length of the name in bytes, as reported by the server. */
    public long fileNameLength;

    /** The name as decoded from the bytes that were present. */
    public String fileName = "";

    public static FileNameInformation decode(Buf b) {
        if (b.remaining() < FIXED_SIZE) {
            throw new Smb2DecodeException(
                    "FileNameInformation needs " + FIXED_SIZE + " bytes but only " + b.remaining() + " remain");
        }
        FileNameInformation i = new FileNameInformation();
        // readUInt gives the unsigned 32-bit length as a long, so values above Integer.MAX_VALUE
        // are clamped before narrowing.
        i.fileNameLength = b.readUInt();
        int avail = i.fileNameLength > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) i.fileNameLength;
        // Take only what is there, rounded down to whole UTF-16 code units.
        int bytes = Math.min(avail, b.remaining()) & ~1;
        // For example, a length of 7 with 10 bytes remaining reads 6 bytes, which is three
        // characters. A length of 0 yields "" without reading.
        i.fileName = bytes == 0 ? "" : b.readUnicode(bytes);
        return i;
    }

    public static FileNameInformation decode(byte[] buffer) {
        return decode(new Buf(buffer));
    }

    /**
     * True when the server returned fewer name bytes than the length field
     * reported — the buffer ran out before the name did.
     */
    public boolean isTruncated() {
        // Counts in UTF-16 code units, so an odd length also reports as truncated: a length of 7
        // decodes three characters, and 6 < 7.
        return (long) fileName.length() * 2L < fileNameLength;
    }

    @Override
    public String toString() {
        return "FileNameInformation[" + fileName + (isTruncated() ? " (truncated)" : "") + "]";
    }
}
