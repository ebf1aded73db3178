package net.garnolia.client.smb2.info;

import net.garnolia.client.smb2.Smb2DecodeException;
import net.garnolia.client.util.Buf;

/**
 * The information class MS-FSCC calls FileModeInformation: a four-byte
 * {@code Mode} flag set.
 */
public final class FileModeInformation {

    public static final int SIZE = 4;

    /** {@code Mode} flags. */
    public int mode;

    public FileModeInformation() {
    }

    public FileModeInformation(int mode) {
        this.mode = mode;
    }

    /**
     * Throws before reading when fewer than SIZE bytes remain. On success exactly four bytes are
     * consumed.
     */
    public static FileModeInformation decode(Buf b) {
        if (b.remaining() < SIZE) {
            throw new Smb2DecodeException(
                    "FileModeInformation needs " + SIZE + " bytes but only " + b.remaining() + " remain");
        }
        return new FileModeInformation(b.readInt());
    }

    public static FileModeInformation decode(byte[] buffer) {
        return decode(new Buf(buffer));
    }

    public byte[] encode() {
        // Always exactly SIZE bytes. The mode is written as stored, with no check on which flags
        // are set.
        return new Buf(SIZE).writeInt(mode).toBytes();
    }

    /** True when the write-through flag (0x2) is set. */
    public boolean isWriteThrough() {
        // Tests only the single 0x2 bit; other bits in mode do not affect the result.
        return (mode & 2) != 0;
    }

    @Override
    public String toString() {
        return "FileModeInformation[mode=" + "0x" + Integer.toHexString(mode) + "]";
    }
}
