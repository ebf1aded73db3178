/*
 * Decodes a volume's eight-byte device record into a device type and a characteristics bitmask,
 * and tests bits in that mask. decode checks that eight bytes remain, then reads two ints, type
 * first. has, isReadOnly and isRemovable look only at characteristics, never at deviceType.
 */
package net.garnolia.client.smb2.info;

import net.garnolia.client.smb2.Smb2DecodeException;
import net.garnolia.client.util.Buf;

/**
 * The information class MS-FSCC calls FileFsDeviceInformation.
 */
public final class FsDeviceInformation {

    public static final int SIZE = 8;

    // FILE_DEVICE_* values used by this client.
    public static final int FILE_DEVICE_CD_ROM = 0x00000002;
    public static final int FILE_DEVICE_DISK = 0x00000007;

    /**
     * Bits that has() tests in characteristics. They belong to a different field from the
     * FILE_DEVICE_* values, so READ_ONLY_DEVICE and FILE_DEVICE_CD_ROM can both be 0x2 without
     * clashing.
     */
    public static final int REMOVABLE_MEDIA = 0x00000001;
    public static final int READ_ONLY_DEVICE = 0x00000002;
    public static final int FLOPPY_DISKETTE = 0x00000004;
    public static final int WRITE_ONCE_MEDIA = 0x00000008;
    public static final int REMOTE_DEVICE = 0x00000010;
    public static final int DEVICE_IS_MOUNTED = 0x00000020;
    public static final int VIRTUAL_VOLUME = 0x00000040;
    public static final int DEVICE_SECURE_OPEN = 0x00000100;
    public static final int CHARACTERISTIC_TS_DEVICE = 0x00001000;
    public static final int CHARACTERISTIC_WEBDAV_DEVICE = 0x00002000;
    public static final int DEVICE_ALLOW_APPCONTAINER_TRAVERSAL = 0x00020000;
    public static final int PORTABLE_DEVICE = 0x00040000;

    /** One of the FILE_DEVICE_* values. */
    public int deviceType;
    /** Characteristic bitmask. */
    public int characteristics;

    public static FsDeviceInformation decode(Buf b) {
        if (b.remaining() < SIZE) {
            throw new Smb2DecodeException(
                    "FsDeviceInformation needs " + SIZE + " bytes but only " + b.remaining() + " remain");
        }
        FsDeviceInformation i = new FsDeviceInformation();
        i.deviceType = b.readInt();
        i.characteristics = b.readInt();
        return i;
    }

    public static FsDeviceInformation decode(byte[] buffer) {
        return decode(new Buf(buffer));
    }

    /** Whether every bit of {@code flag} is set in {@link #characteristics}. */
    public boolean has(int flag) {
        // Every bit of flag must be set, so a combined mask such as REMOVABLE_MEDIA |
        // READ_ONLY_DEVICE (0x3) is true only when both bits are set, and a flag of 0 is always
        // true.
        return (characteristics & flag) == flag;
    }

    /** Whether the device is marked write-protected. */
    public boolean isReadOnly() {
        return has(READ_ONLY_DEVICE);
    }

    /** Whether the device's media is removable. */
    public boolean isRemovable() {
        return has(REMOVABLE_MEDIA);
    }

    @Override
    public String toString() {
        // Both values print as unpadded hex, so a deviceType of 7 appears as type=0x7.
        return "FsDeviceInformation[type=0x" + Integer.toHexString(deviceType) + " characteristics=0x"
                + Integer.toHexString(characteristics) + "]";
    }
}
