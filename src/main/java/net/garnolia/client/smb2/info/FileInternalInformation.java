package net.garnolia.client.smb2.info;

import net.garnolia.client.smb2.Smb2DecodeException;
import net.garnolia.client.util.Buf;

/**
 * The information class MS-FSCC calls FileInternalInformation: the
 * {@code IndexNumber} the file system uses to identify the file internally.
 */
public final class FileInternalInformation {

    public static final int SIZE = 8;

    /** The file reference number of the file. */
    public long indexNumber;

    /**
     * Reads exactly SIZE bytes from the current position. The length is checked first, so a short
     * buffer throws without consuming anything.
     */
    public static FileInternalInformation decode(Buf b) {
        if (b.remaining() < SIZE) {
            throw new Smb2DecodeException(
                    "FileInternalInformation needs " + SIZE + " bytes but only " + b.remaining() + " remain");
        }
        FileInternalInformation i = new FileInternalInformation();
        i.indexNumber = b.readLong();
        return i;
    }

    /**
     * Decodes from the start of the array; any bytes beyond SIZE are left unread.
     */
    public static FileInternalInformation decode(byte[] buffer) {
        return decode(new Buf(buffer));
    }

    @Override
    public String toString() {
        return "FileInternalInformation[indexNumber=" + indexNumber + "]";
    }
}
