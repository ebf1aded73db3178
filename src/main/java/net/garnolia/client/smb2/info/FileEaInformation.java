package net.garnolia.client.smb2.info;

import net.garnolia.client.smb2.Smb2DecodeException;
import net.garnolia.client.util.Buf;

/** FILE_EA_INFORMATION - the total size of the file's extended attributes, as a 32-bit unsigned value. */
public final class FileEaInformation {

    /** Wire size of FILE_EA_INFORMATION, in bytes. */
    public static final int SIZE = 4;

    /** The overall extended attribute size in bytes. */
    public long eaSize;

    /**
     * Decodes the fixed 4-byte structure from {@code b} (little-endian).
     *
     * @param b the source
     * @return the decoded information
     */
    public static FileEaInformation decode(Buf b) {
        // The size is checked first, so a short buffer throws before the position moves.
        if (b.remaining() < SIZE) {
            throw new Smb2DecodeException("FileEaInformation needs " + SIZE + " bytes but only "
                    + b.remaining() + " remain");
        }
        FileEaInformation i = new FileEaInformation();
        // readUInt into a long keeps sizes up to 2^32−1 non-negative.
        i.eaSize = b.readUInt();
        return i;
    }

    /** Decodes from a whole byte array. */
    public static FileEaInformation decode(byte[] buffer) {
        return decode(new Buf(buffer));
    }

    @Override
    public String toString() {
        return "FileEaInformation[eaSize=" + eaSize + "]";
    }
}
