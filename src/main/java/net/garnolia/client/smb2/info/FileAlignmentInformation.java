package net.garnolia.client.smb2.info;

import net.garnolia.client.smb2.Smb2DecodeException;
import net.garnolia.client.util.Buf;

/**
 * FILE_ALIGNMENT_INFORMATION - the alignment requirement of the device holding the file. The single field
 * {@link #alignmentRequirement} holds a power-of-two-minus-one mask (0 = byte alignment, 7 = quad, 511 = 512 bytes).
 */
public final class FileAlignmentInformation {

    /** Wire size of FILE_ALIGNMENT_INFORMATION, in bytes. */
    public static final int SIZE = 4;

    /** The underlying device needs no alignment. */
    public static final int BYTE_ALIGNMENT = 0x00000000;
    /** 16-bit alignment is the requirement of the device. */
    public static final int WORD_ALIGNMENT = 0x00000001;
    /** 32-bit alignment is the requirement of the device. */
    public static final int LONG_ALIGNMENT = 0x00000003;
    /** 64-bit alignment is the requirement of the device. */
    public static final int QUAD_ALIGNMENT = 0x00000007;
    /** 128-bit alignment is the requirement of the device. */
    public static final int OCTA_ALIGNMENT = 0x0000000F;
    /** 32-byte alignment is the requirement of the device. */
    public static final int ALIGNMENT_32_BYTE = 0x0000001F;
    /** 64-byte alignment is the requirement of the device. */
    public static final int ALIGNMENT_64_BYTE = 0x0000003F;
    /** 128-byte alignment is the requirement of the device. */
    public static final int ALIGNMENT_128_BYTE = 0x0000007F;
    /** 256-byte alignment is the requirement of the device. */
    public static final int ALIGNMENT_256_BYTE = 0x000000FF;
    /** 512-byte alignment is the requirement of the device. */
    public static final int ALIGNMENT_512_BYTE = 0x000001FF;

    /** The alignment requirement mask of the device, a power-of-two-minus-one. */
    public int alignmentRequirement;

    /**
     * Decodes the fixed 4-byte structure from {@code b} (little-endian).
     *
     * @param b the source
     * @return the decoded information
     */
    public static FileAlignmentInformation decode(Buf b) {
        // The size is checked first, so a short buffer fails before anything is consumed.
        if (b.remaining() < SIZE) {
            throw new Smb2DecodeException("FileAlignmentInformation needs " + SIZE + " bytes but only "
                    + b.remaining() + " remain");
        }
        FileAlignmentInformation i = new FileAlignmentInformation();
        // The value is stored as read. Nothing checks that it is a power of two minus one.
        i.alignmentRequirement = b.readInt();
        return i;
    }

    /** Decodes from a whole byte array. */
    public static FileAlignmentInformation decode(byte[] buffer) {
        return decode(new Buf(buffer));
    }

    /** The required alignment boundary, in bytes (mask + 1). */
    public int alignmentBytes() {
        // Example: 511 gives 512, and 0 gives 1. A read value of -1 (all bits set) gives 0.
        return alignmentRequirement + 1;
    }

    @Override
    public String toString() {
        return "FileAlignmentInformation[alignment=" + alignmentBytes() + "]";
    }
}
