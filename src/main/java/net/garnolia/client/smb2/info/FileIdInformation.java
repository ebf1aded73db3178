package net.garnolia.client.smb2.info;

import java.util.Arrays;

import net.garnolia.client.smb2.Smb2DecodeException;
import net.garnolia.client.util.Buf;
import net.garnolia.client.util.Hex;

/**
 * The information class MS-FSCC calls FileIdInformation.
 *
 * Its fixed portion is 24 bytes: {@code VolumeSerialNumber} (8) followed by
 * {@code FileId} (16).
 */
public final class FileIdInformation {

    public static final int SIZE = 24;

    /** The serial number of the volume that contains the file. */
    public long volumeSerialNumber;

    /** The 128-bit file identifier, as raw little-endian bytes. */
    public byte[] fileId = new byte[16];

    /**
     * Reads exactly SIZE bytes from the current position. The length is checked first, so a short
     * buffer throws before anything is consumed.
     */
    public static FileIdInformation decode(Buf b) {
        if (b.remaining() < SIZE) {
            throw new Smb2DecodeException(
                    "FileIdInformation needs " + SIZE + " bytes but only " + b.remaining() + " remain");
        }
        FileIdInformation i = new FileIdInformation();
        i.volumeSerialNumber = b.readLong();
        i.fileId = b.readRaw16();
        return i;
    }

    public static FileIdInformation decode(byte[] buffer) {
        return decode(new Buf(buffer));
    }

    /** The low 64 bits of {@link #fileId}, read little-endian. */
    public long fileId64() {
        long v = 0;
        for (int i = 7; i >= 0; i--) {
            // Byte 7 is shifted in first and byte 0 last, so byte 0 ends up in the low bits. The
            // 0xFF mask stops sign extension. For example, bytes 01 02 00… give 0x0201.
            v = (v << 8) | (fileId[i] & 0xFFL);
        }
        return v;
    }

    /** True when the high 64 bits are zero, so {@link #fileId64()} is the whole id. */
    public boolean fitsIn64Bits() {
        for (int i = 8; i < 16; i++) {
            if (fileId[i] != 0) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof FileIdInformation)) {
            return false;
        }
        FileIdInformation other = (FileIdInformation) o;
        // Arrays.equals compares contents, so two decodes of the same id are equal. hashCode uses
        // the same two fields.
        return volumeSerialNumber == other.volumeSerialNumber && Arrays.equals(fileId, other.fileId);
    }

    @Override
    public int hashCode() {
        return Long.hashCode(volumeSerialNumber) * 31 + Arrays.hashCode(fileId);
    }

    @Override
    public String toString() {
        return "FileIdInformation[volume=" + Long.toHexString(volumeSerialNumber) + " id=" + Hex.encode(fileId) + "]";
    }
}
