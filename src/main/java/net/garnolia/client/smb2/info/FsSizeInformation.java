package net.garnolia.client.smb2.info;

import net.garnolia.client.smb2.Smb2DecodeException;
import net.garnolia.client.util.Buf;

/**
 * The information class MS-FSCC calls FileFsSizeInformation: the volume's
 * size expressed in allocation units, together with the sectors per unit and
 * bytes per sector needed to turn them into bytes.
 */
public final class FsSizeInformation {

    public static final int SIZE = 24;

    /** Total volume size in allocation units. */
    public long totalAllocationUnits;

    /** Available space in allocation units. */
    public long availableAllocationUnits;

    public int sectorsPerAllocationUnit;
    public int bytesPerSector;

    /**
     * Two 8-byte counts then two 4-byte sizes, 24 in all. Throws before reading if fewer remain.
     */
    public static FsSizeInformation decode(Buf b) {
        if (b.remaining() < SIZE) {
            throw new Smb2DecodeException(
                    "FsSizeInformation needs " + SIZE + " bytes but only " + b.remaining() + " remain");
        }
        FsSizeInformation i = new FsSizeInformation();
        i.totalAllocationUnits = b.readLong();
        i.availableAllocationUnits = b.readLong();
        i.sectorsPerAllocationUnit = b.readInt();
        i.bytesPerSector = b.readInt();
        return i;
    }

    public static FsSizeInformation decode(byte[] buffer) {
        return decode(new Buf(buffer));
    }

    /** Bytes per allocation unit — the sectors per unit times the bytes per sector. */
    public int bytesPerAllocationUnit() {
        return sectorsPerAllocationUnit * bytesPerSector;
    }

    /** The total volume size in bytes. */
    public long totalBytes() {
        // Widened to long before multiplying: 2,000,000 units of 4096 bytes give 8,192,000,000,
        // beyond int range.
        return totalAllocationUnits * (long) bytesPerAllocationUnit();
    }

    /** Available bytes — available allocation units times the bytes per unit. */
    public long freeBytes() {
        // Uses the same widening as totalBytes. Zero sectors or zero bytes per sector make this
        // zero.
        return availableAllocationUnits * (long) bytesPerAllocationUnit();
    }

    @Override
    public String toString() {
        return "FsSizeInformation[total=" + totalBytes() + " free=" + freeBytes() + " cluster="
                + bytesPerAllocationUnit() + "]";
    }
}
