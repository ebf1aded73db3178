package net.garnolia.client.smb2.info;

import net.garnolia.client.smb2.Smb2DecodeException;
import net.garnolia.client.util.Buf;

/**
 * FILE_DISPOSITION_INFORMATION - the "delete on close" flag. Setting it marks the file for deletion; the delete
 * happens when the last handle closes. Body = one boolean octet (non-zero = TRUE).
 */
public final class FileDispositionInformation {

    /** Wire size of FILE_DISPOSITION_INFORMATION, in bytes. */
    public static final int SIZE = 1;

    /** TRUE mark for deletion, FALSE clear the pending deletion. */
    public boolean deletePending;

    /**
     * A record made this way has deletePending false.
     */
    public FileDispositionInformation() {
    }

    /**
     * Creates a delete flag.
     *
     * @param deletePending true to mark for deletion, false to clear the pending deletion
     * @see #delete()
     */
    public FileDispositionInformation(boolean deletePending) {
        this.deletePending = deletePending;
    }

    /** The "delete on close" info, {@code new FileDispositionInformation(true)}. */
    public static FileDispositionInformation delete() {
        // Returns a new instance on each call.
        return new FileDispositionInformation(true);
    }

    /** Encodes the fixed 1-byte structure into a byte array. */
    public byte[] encode() {
        // The flag is always encoded as exactly 1 or 0.
        return new byte[] {(byte) (deletePending ? 1 : 0)};
    }

    /**
     * Decodes the fixed 1-byte structure from {@code b}.
     *
     * @param b the source
     * @return the decoded information
     */
    public static FileDispositionInformation decode(Buf b) {
        if (b.remaining() < SIZE) {
            // SIZE is 1, so failing this check means zero bytes remain.
            throw new Smb2DecodeException("FileDispositionInformation needs 1 byte but none remain");
        }
        // Any non-zero byte decodes as true, so a wire value of 2 re-encodes as 1.
        return new FileDispositionInformation(b.readUByte() != 0);
    }

    /** Decodes from a whole byte array. */
    public static FileDispositionInformation decode(byte[] buffer) {
        return decode(new Buf(buffer));
    }

    @Override
    public String toString() {
        return "FileDispositionInformation[deletePending=" + deletePending + "]";
    }
}
