package net.garnolia.client.smb2.info;

import java.nio.charset.StandardCharsets;

import net.garnolia.client.smb2.Smb2DecodeException;
import net.garnolia.client.util.Buf;
import net.garnolia.client.util.SmbPaths;

/**
 * The information class MS-FSCC calls FileRenameInformation.
 *
 * The fixed portion is 20 bytes: a {@code ReplaceIfExists} byte, seven
 * reserved bytes, an eight-byte {@code RootDirectory} and a four-byte name
 * length. The path follows it, UTF-16LE, and nothing follows the path.
 */
public final class FileRenameInformation {

    public static final int FIXED_SIZE = 20;

    /** The new name. */
    public String fileName = "";

    public boolean replaceIfExists;

    public FileRenameInformation() {
    }

    public FileRenameInformation(String fileName, boolean replaceIfExists) {
        // A null name becomes "", so encode and toString never see null.
        this.fileName = fileName == null ? "" : fileName;
        this.replaceIfExists = replaceIfExists;
    }

    /** Encode to the exact bytes the {@code SET_INFO} {@code InputBuffer} carries. */
    public byte[] encode() {
        // The length field is in bytes, not characters. A normalized name of 3 characters encodes
        // as 6 bytes, for a total of 26.
        String wire = SmbPaths.normalize(fileName);
        byte[] nameBytes = wire.isEmpty() ? new byte[0] : wire.getBytes(StandardCharsets.UTF_16LE);
        Buf b = new Buf(FIXED_SIZE + nameBytes.length);
        b.writeByte(replaceIfExists ? 1 : 0);
        // ReplaceIfExists is one byte padded by seven zeros, which keeps RootDirectory at offset
        // 8.
        b.writeZero(7);
        b.writeLong(0); // RootDirectory[8]: always zero
        b.writeInt(nameBytes.length);
        b.writeBytes(nameBytes);
        return b.toBytes();
    }

    /**
     * Throws before reading when fewer than the 20 fixed bytes remain. The name is checked
     * separately once its length is known.
     */
    public static FileRenameInformation decode(Buf b) {
        if (b.remaining() < FIXED_SIZE) {
            throw new Smb2DecodeException(
                    "FileRenameInformation needs " + FIXED_SIZE + " bytes but only " + b.remaining() + " remain");
        }
        FileRenameInformation i = new FileRenameInformation();
        i.replaceIfExists = b.readUByte() != 0;
        b.skip(7); // reserved
        b.skip(8); // RootDirectory
        long nameLen = b.readUInt();
        // Bounding nameLen by remaining also makes the int cast below lossless.
        if (nameLen > b.remaining()) {
            throw new Smb2DecodeException("FileRenameInformation FileNameLength " + nameLen
                    + " exceeds the " + b.remaining() + " bytes that remain");
        }
        i.fileName = nameLen == 0 ? "" : b.readUnicode((int) nameLen);
        return i;
    }

    public static FileRenameInformation decode(byte[] buffer) {
        return decode(new Buf(buffer));
    }

    @Override
    public String toString() {
        return "FileRenameInformation[" + fileName + (replaceIfExists ? " replace" : "") + "]";
    }
}
