package net.garnolia.client.smb2.info;

import net.garnolia.client.smb2.Smb2DecodeException;
import net.garnolia.client.util.Buf;

/**
 * The information class MS-FSCC calls FileFsSectorSizeInformation: sector
 * sizes and alignment of the underlying storage.
 */
public final class FsSectorSizeInformation {

    /**
     * Seven 4-byte fields, 28 bytes in all.
     */
    public static final int SIZE = 28;

    /** Aligned on a physical-sector boundary on the storage device */
    public static final int SSINFO_FLAGS_ALIGNED_DEVICE = 0x00000001;
    /**
     * Aligned partitions on a physical-sector boundary on the storage device
     */
    public static final int SSINFO_FLAGS_PARTITION_ALIGNED_ON_DEVICE = 0x00000002;
    /** No seek penalty. */
    public static final int SSINFO_FLAGS_NO_SEEK_PENALTY = 0x00000004;
    /** Trim-enabled. */
    public static final int SSINFO_FLAGS_TRIM_ENABLED = 0x00000008;

    /** When the alignment offset is not known. */
    public static final int ALIGNMENT_NOT_KNOWN = -1;

    public int logicalBytesPerSector;
    public int physicalBytesPerSectorForAtomicity;
    public int physicalBytesPerSectorForPerformance;
    public int fileSystemEffectivePhysicalBytesPerSectorForAtomicity;

    /** Alignment bitmask — see {@code SSINFO_FLAGS_*} above. */
    public int flags;

    /** Sector alignment, or {@link #ALIGNMENT_NOT_KNOWN}. */
    public int byteOffsetForSectorAlignment;
    /** Partition alignment, or {@link #ALIGNMENT_NOT_KNOWN}. */
    public int byteOffsetForPartitionAlignment;

    /**
     * Reads the seven fields in wire order. Throws before reading when fewer than SIZE bytes
     * remain.
     */
    public static FsSectorSizeInformation decode(Buf b) {
        if (b.remaining() < SIZE) {
            throw new Smb2DecodeException(
                    "FsSectorSizeInformation needs " + SIZE + " bytes but only " + b.remaining() + " remain");
        }
        FsSectorSizeInformation i = new FsSectorSizeInformation();
        i.logicalBytesPerSector = b.readInt();
        i.physicalBytesPerSectorForAtomicity = b.readInt();
        i.physicalBytesPerSectorForPerformance = b.readInt();
        i.fileSystemEffectivePhysicalBytesPerSectorForAtomicity = b.readInt();
        i.flags = b.readInt();
        // Read as signed ints, so an all-ones field arrives as -1, which is ALIGNMENT_NOT_KNOWN.
        i.byteOffsetForSectorAlignment = b.readInt();
        i.byteOffsetForPartitionAlignment = b.readInt();
        return i;
    }

    public static FsSectorSizeInformation decode(byte[] buffer) {
        return decode(new Buf(buffer));
    }

    /** Whether every bit of {@code flag} is set in {@link #flags}. */
    public boolean has(int flag) {
        // Every bit of flag must be set. Combined flags need all of them, and has(0) is always
        // true.
        return (flags & flag) == flag;
    }

    /** True when the device has no seek penalty (SSD, vs. spinning rust). */
    public boolean isSolidState() {
        // Tests only the no-seek-penalty bit; the trim and alignment flags are not consulted.
        return has(SSINFO_FLAGS_NO_SEEK_PENALTY);
    }

    /** Whether {@link #byteOffsetForSectorAlignment} is known. */
    public boolean isSectorAlignmentKnown() {
        return byteOffsetForSectorAlignment != ALIGNMENT_NOT_KNOWN;
    }

    /** Whether {@link #byteOffsetForPartitionAlignment} is known. */
    public boolean isPartitionAlignmentKnown() {
        return byteOffsetForPartitionAlignment != ALIGNMENT_NOT_KNOWN;
    }

    @Override
    public String toString() {
        // Shows the performance physical sector size; the atomicity sizes and alignment offsets
        // are left out.
        return "FsSectorSizeInformation[logical=" + logicalBytesPerSector + " physical="
                + physicalBytesPerSectorForPerformance + " flags=0x" + Integer.toHexString(flags) + "]";
    }
}
