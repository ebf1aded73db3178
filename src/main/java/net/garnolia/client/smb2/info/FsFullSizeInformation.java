package net.garnolia.client.smb2.info;

import net.garnolia.client.smb2.Smb2DecodeException;
import net.garnolia.client.util.Buf;

/**
 * The information class MS-FSCC calls FileFsFullSizeInformation — {@link FsSizeInformation}
 * with the separately reported "actual" available space added.
 */
public final class FsFullSizeInformation {

    public static final int SIZE = 32;

    /** Total volume size in allocation units. */
    public long totalAllocationUnits;

    /** Available space in allocation units for this caller, quotas factored in. */
    public long callerAvailableAllocationUnits;

    /** Available space in allocation units, not factoring in quotas. */
    public long actualAvailableAllocationUnits;

    public int sectorsPerAllocationUnit;
    public int bytesPerSector;

    /**
     * Three 8-byte counts then two 4-byte sizes, 32 in all. Throws before reading if fewer remain.
     */
    public static FsFullSizeInformation decode(Buf b) {
        if (b.remaining() < SIZE) {
            throw new Smb2DecodeException(
                    "FsFullSizeInformation needs " + SIZE + " bytes but only " + b.remaining() + " remain");
        }
        FsFullSizeInformation i = new FsFullSizeInformation();
        i.totalAllocationUnits = b.readLong();
        i.callerAvailableAllocationUnits = b.readLong();
        i.actualAvailableAllocationUnits = b.readLong();
        i.sectorsPerAllocationUnit = b.readInt();
        i.bytesPerSector = b.readInt();
        return i;
    }

    public static FsFullSizeInformation decode(byte[] buffer) {
        return decode(new Buf(buffer));
    }

    /** Bytes per allocation unit — the sectors per unit times the bytes per sector. */
    public int bytesPerAllocationUnit() {
        // For example, 8 sectors of 512 bytes give 4096 bytes per unit. The product is computed in
        // int.
        return sectorsPerAllocationUnit * bytesPerSector;
    }

    /** The total volume size in bytes. */
    public long totalBytes() {
        // Widened to long before multiplying: 1,000,000 units of 4096 bytes give 4,096,000,000,
        // beyond int range.
        return totalAllocationUnits * (long) bytesPerAllocationUnit();
    }

    /**
     * Bytes available to the caller, quotas factored in; comparing this with
     * {@link #actualFreeBytes()} shows whether a quota limits the caller.
     */
    public long freeBytes() {
        // A zero in either sector field makes this zero.
        return callerAvailableAllocationUnits * (long) bytesPerAllocationUnit();
    }

    /** Bytes actually available, quotas ignored. */
    public long actualFreeBytes() {
        return actualAvailableAllocationUnits * (long) bytesPerAllocationUnit();
    }

    @Override
    public String toString() {
        return "FsFullSizeInformation[total=" + totalBytes() + " caller=" + freeBytes() + " actual="
                + actualFreeBytes() + " cluster=" + bytesPerAllocationUnit() + "]";
    }
}
